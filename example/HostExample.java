// A short host example: plays the AIR runtime's part for AATKitExtension under Robolectric, calling the
// functions listed in a text file and printing their results, the status events, the log and the screen.
// Run: mvn -q test -Dtest=HostExample [-Dcalls=example/calls.txt] [-Dqualifiers=xlarge-land]

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.taltator.addapptr.AATKitExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		// Prints every message Robolectric captures from android.util.Log, so the log lines of the
		// SDK and the extension appear among the call results.
		ShadowLog.stream = System.out;
		String qualifiers = System.getProperty("qualifiers", "");
		// Applied before the Activity is built, so the Activity and its resources use that
		// configuration, for example xlarge-land for a landscape tablet.
		if (!qualifiers.isEmpty()) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		// setup() takes the Activity through create, start and resume, so its content frame exists
		// for placement views.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		FREExtension extension = new AATKitExtension();
		extension.initialize();
		// The context gets its Activity and the event listener before any function is called. Each
		// event prints as "event code level".
		FREContext context = extension.createContext("");
		context.setActivity(activity);
		context.setStatusEventListener((code, level) -> System.out.println("event " + code + " " + level));
		Map<String, FREFunction> functions = context.getFunctions();

		// Each line is a function key followed by space-separated arguments, so no argument can
		// contain a space.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			String[] words = line.trim().split(" +");
			// A blank line trims to an empty string, which split turns into the single word "", so
			// it is skipped here.
			if (words[0].isEmpty()) {
				continue;
			}
			FREFunction function = functions.get(words[0]);
			if (function == null) {
				System.out.println(words[0] + ": the extension has no such function");
				continue;
			}
			FREObject[] args = new FREObject[words.length - 1];
			for (int i = 1; i < words.length; i++) {
				// The two characters \n become a newline, so a multi-line targeting string such as
				// age;30\nkw;a fits on one line.
				args[i - 1] = argument(words[i].replace("\\n", "\n"));
			}
			// The result prints through FREObject's toString, so a function that returns null
			// prints null.
			System.out.println(words[0] + " -> " + function.call(context, args));
		}

		// Runs the work posted to the main looper before the content frame is read.
		ShadowLooper.idleMainLooper();
		FrameLayout content = activity.findViewById(android.R.id.content);
		System.out.println("content frame: " + content.getChildCount() + " views");
		for (int i = 0; i < content.getChildCount(); i++) {
			View view = content.getChildAt(i);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			System.out.println("  " + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + " gravity 0x"
					+ Integer.toHexString(params.gravity) + " margins left " + params.leftMargin + " top " + params.topMargin);
		}
	}

	private static FREObject argument(String word) {
		// Only true and false become Booleans, and only optionally signed runs of digits become
		// ints. A digit run past int range, such as 3000000000, makes parseInt throw
		// NumberFormatException.
		if (word.equals("true") || word.equals("false")) {
			return FREObject.newObject(Boolean.parseBoolean(word));
		}
		if (word.matches("-?\\d+")) {
			return FREObject.newObject(Integer.parseInt(word));
		}
		return FREObject.newObject(word);
	}
}
