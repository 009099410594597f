// Stand-in for the AIR runtime's Java API (the host that loads the extension); not the runtime itself.
package com.adobe.fre;

public interface FREFunction {

	FREObject call(FREContext context, FREObject[] args);
}
