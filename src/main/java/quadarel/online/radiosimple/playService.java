package quadarel.online.radiosimple;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app in the foreground while the stream plays, showing the notification that
 * MainActivity built and put on the intent that starts this service.
 */
public class playService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 1 is the id that MainActivity.cancelNotification() cancels.
        startForeground(1, intent.getParcelableExtra("notification"));
        // A killed service is not restarted, so the intent here is never the null one a sticky
        // restart would bring.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
