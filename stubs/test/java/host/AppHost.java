// Stand-in for Android's launcher: the start command. Builds MimeVexApp and MainActivity inside Robolectric as
// Android would, with the drone stand-in on 127.0.0.1, runs the main looper for -Dseconds (default 10), then
// writes target/screen.png and prints the status, battery and Wi-Fi texts. Run: see README.md (the picture needs
// Robolectric's native graphics, -Drobolectric.graphicsMode=NATIVE, which it ships for x86_64 Linux only).
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.aldero.mimevex.MainActivity;
import com.aldero.tellomea.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Host.start();
        MainActivity activity = Host.launch();
        Host.run(1000L * Integer.getInteger("seconds", 10));
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TextView status = activity.findViewById(R.id.txtMessage);
        System.out.println("status:  " + (status.getVisibility() == View.VISIBLE ? status.getText() : ""));
        System.out.println("battery: " + ((TextView) activity.findViewById(R.id.txtBatt)).getText());
        System.out.println("wifi:    " + ((TextView) activity.findViewById(R.id.txtWifi)).getText());
        Host.stop();
    }
}
