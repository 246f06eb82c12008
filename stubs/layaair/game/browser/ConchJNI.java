// Stand-in for the Laya runtime's JNI bridge (layaair.game.browser.ConchJNI): the real one runs the
// JS in the Laya engine; this one records and prints it.
package layaair.game.browser;

import java.util.ArrayList;
import java.util.List;

public class ConchJNI {
    public static final List<String> ran = new ArrayList<String>();

    public static void RunJS(String js) {
        synchronized (ran) {
            ran.add(js);
        }
        System.out.println("RunJS: " + js);
    }
}
