// The start: Unity, the host, isn't on this machine, so this plays Unity's and Android's part under
// Robolectric. Run it with: mvn -q test -Dtest=UnityHost
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvolio.banca.Config;
import com.jalvolio.banca.GCMIntentService;
import com.jalvolio.banca.StartActivity;
import com.unity3d.player.UnityPlayerActivity;
import com.valletix.rocview.AndroidPlugin;

import gameserver.RegistrationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * One JUnit test under Robolectric, so Android classes run on the JVM; each step prints what it
 * produced rather than asserting.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	/** Android runs the service with the intent; its broadcast then lands on the main looper. */
	private static void runService(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		// startCommand only queues the intent on the IntentService's worker looper, so it is
		// handled when the loopers idle. The main looper goes last so that whatever that handling
		// posted to it also runs.
		for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// Port 0 takes any free port. url() carries the chosen port, so the server has to exist
		// before Config.URL_NOTIFICATION is set.
		RegistrationServer server = new RegistrationServer(0);
		Config.URL_NOTIFICATION = server.url();
		// setup() runs onCreate, where the activity stub makes itself UnityPlayer.currentActivity
		// for the plug-in calls below.
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

		StartActivity.Call(activity);
		// Robolectric only records the service that Call started, so the recorded intent is popped
		// and run here.
		runService(shadowOf(activity.getApplication()).getNextStartedService());
		System.out.println("Server holds (RegID by UserID): " + server.regIdByUser());
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		// A RECEIVE action with a "message" extra, which the base service routes to onMessage.
		runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello from the game"));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
				+ " / " + notification.extras.getString(Notification.EXTRA_TEXT));
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		AndroidPlugin.WebviewInit(10, 20, 300, 200);
		AndroidPlugin.SetHeader("Token", "abc");
		AndroidPlugin.LoadPage("http://example.com/");
		// Idled before the view tree is read, as AndroidPluginTest also does after its plug-in
		// calls.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Takes the content view's first child as the plug-in's container and its first child as
		// the WebView, whereas AndroidPluginTest takes the last child.
		WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl() + " with headers "
				+ shadowOf(webView).getLastAdditionalHttpHeaders() + " at " + webView.getX() + "," + webView.getY()
				+ " size " + webView.getLayoutParams().width + "x" + webView.getLayoutParams().height);
		server.stop();
	}
}
