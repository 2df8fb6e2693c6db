/*
 * Runs the single screen of a live radio player: a play/stop button toggles the shared PlayerMusic
 * stream, and while playing on Android O and later it starts a foreground playService with an
 * ongoing notification. Two signals stop playback for calls: a PhoneStateListener on call state,
 * and a background thread that polls the AudioManager mode every second and also resumes the
 * stream when a call ends. The button image is recomputed from music.isPlaying() on resume,
 * restart, focus change and from the polling thread, so the player holds the playing state, not
 * the view. Other handlers adjust volume, open social links, share the app and quit.
 */
package quadarel.online.radiosimple;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

public class MainActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener  {

    /**
     * Static, so it is shared by every instance of this activity; onCreate resets it to false and
     * onBackPressed sets it true to end the polling loop in thread.
     */
    private  static boolean stopPolling;

    private ImageView buttonPlayStop;
    /**
     * Process-wide singleton returned by PlayerMusic.getInstance; only the first Context passed
     * there is kept by the player.
     */
    private PlayerMusic music;
    /**
     * Written only by checkConnectivity and read by playMusic right after it, so its value is only
     * current directly after that call.
     */
    private boolean isOnline;
    //setup for android data or wifi is on
    private PhoneStateListener phoneStateListener; //for  call stat phon
    private TelephonyManager telephonyManager; // for call phon mode
    private Thread thread; //for detechtcalling
    private Thread threadcall; // runs from onStop until onRestart or onDestroy
    /**
     * Set by the polling thread when it stops playback for a call, so the first poll with a normal
     * mode restarts the stream once; without it every normal-mode poll would call play().
     */
    private boolean calling;
    private AudioManager audioManager; //for audios streaming mode

    /**
     * Reused for both startForegroundService and stopService; notification() puts the Notification
     * extra into it before each start.
     */
    Intent serviceIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main5);
        music = PlayerMusic.getInstance(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        buttonPlayStop = findViewById(R.id.id_play_button);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Focus is requested once on creation; changes arrive in onAudioFocusChange, which only
        // refreshes the button.
        audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        CreateEvent();
        ChangeBackground(R.drawable.pantalla1);
        // The listener is built here and registered with telephonyManager for call state changes.
        phoneStateListener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing or an answered call clears playWhenReady; the idle branch never calls
                // play(), so resuming after a call is left to the polling thread.
                switch(state){
                    case TelephonyManager.CALL_STATE_IDLE:
                        if(!music.isPlaying()){
                            music.stop();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if(music.isPlaying()){
                            music.stop();
                        }
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        stopPolling=false;


        thread = new Thread() {
            public void run() {

                try {

                    // The loop ends only when stopPolling becomes true or the thread is interrupted.
                    while (!stopPolling) {
                        // Sleeping first means the first mode check comes one second after start;
                        // an interrupt from onDestroy surfaces here as InterruptedException and
                        // ends the loop.
                        sleep(1000);
                        // Each of the three call-related modes stops playback and marks calling;
                        // for example MODE_IN_CALL on one tick and MODE_NORMAL on the next calls
                        // play() once and clears the flag.
                        int mode = audioManager.getMode();
                        if (AudioManager.MODE_IN_CALL == mode) {
                            music.stop();
                            calling = true;
                        } else if (AudioManager.MODE_RINGTONE == mode) {
                            music.stop();
                            calling = true;
                        } else if (AudioManager.MODE_IN_COMMUNICATION == mode) {
                            music.stop();
                            calling = true;
                        } else if (calling) {
                            music.play();
                            calling = false;
                        }

                        // When speakerphone is off the loop turns it off again and posts
                        // SyncPlayButton, so the button is refreshed about once a second in that
                        // state; views may only be changed on the main thread, hence the Handler.
                        if (audioManager.isSpeakerphoneOn()) {

                            audioManager.setSpeakerphoneOn(true);
                        } else {
                            audioManager.setSpeakerphoneOn(false);
                            Handler handler = new Handler(getMainLooper());

                            // The Runnable will be executed on the main thread
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SyncPlayButton();
                                }
                            });
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        // Posted to the main looper, so the initial button image is set after onCreate has
        // returned.
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SyncPlayButton();
            }
        });
        try {
            serviceIntent = new Intent(this, playService.class);
        }catch (Exception ex){}
    }

    /**
     * Maps the player's playWhenReady flag to the button image: stop icon while playing, play icon
     * otherwise; must run on the main thread because it changes a view.
     */
    private void SyncPlayButton() {
        if(music.isPlaying()){
            buttonPlayStop.setImageResource(R.drawable.stopbutton);
        }else {
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        }
    }
    @Override
    public void onBackPressed() {
        // Removes the notification, clears playback and ends the polling loop, then finishes this
        // activity and the ones below it in the task.
        super.onBackPressed();
        cancelNotification();
        music.release();
        stopPolling=true;
        finishAffinity();
    }
    /**
     * Only acts on Android O and later, where channel "1" must exist before posting; the
     * notification id 1 matches cancelNotification, and posting again replaces the earlier entry.
     */
    private void notification() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            NotificationChannel canal= new NotificationChannel("1","RADIO EN VIVO",NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificacionManager= (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
                notificacionManager.createNotificationChannel(canal);
            }

            Intent notificationIntent = new Intent(MainActivity.this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 and no flags; tapping the notification starts this activity's class.
            PendingIntent pending = PendingIntent.getActivity(this,
                    0,
                    new Intent(this, getClass()),
                    0);
            Notification notificacion = new NotificationCompat.Builder(this,"1")
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle("RADIO EN VIVO")
                    .setTicker("RADIO EN VIVO")
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setNumber(100)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pending)
                    .setContentText("Se esta reproduciendo en segundo plano")
                    .setChannelId("1")
                    .build();
            // playService shows this notification when it goes to the foreground.
            serviceIntent.putExtra("notification", notificacion);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(canal);
            notificationManager.notify(1,notificacion);
        }
    }
    private void cancelNotification(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Toggle handler for the play button: checks the network first, then either stops the player
     * and the service, or starts playback and, on Android O and later, posts the notification and
     * starts playService in the foreground. The image is set before the player call, so it shows
     * the requested state.
     */
    public void  playMusic(View view){
        checkConnectivity();
        if(isOnline){
            if (music.isPlaying()){
                buttonPlayStop.setImageResource(R.drawable.playbutton);
                music.stop();
                stopService(serviceIntent);
            }else{
                buttonPlayStop.setImageResource(R.drawable.stopbutton);
                music.play();
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    notification();
                    // notification() must run before startForegroundService because it puts the
                    // Notification extra into serviceIntent.
                    startForegroundService(serviceIntent);}
            }
        }else {
            // With no network the button is reset to play and a dialog is shown; the player is not
            // touched.
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("SIN CONEXION A INTERNET");
            alertDialog.setMessage("su equipo no cuenta con acceso a internet");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.closeOptionsMenu();
                }
            });
            alertDialog.setIcon(R.drawable.logo);
            buttonPlayStop.setImageResource(R.drawable.playbutton);
            alertDialog.show();

        }
    }
    private void checkConnectivity() {
        //hacemos uso de esta clase para obtener un objeto interesante
        //y poder acceder al estado de la conectividad.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        //obtenemos las referencias en informacion de la red wifi y de datos móviles

        NetworkInfo netInfoWifi =
                cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        NetworkInfo netInfoMovil =
                cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        //con el método .isConnectedOrConnecting() por cada estado
        //identificamos si realmente hay conectividad

        if((netInfoMovil != null && netInfoMovil.isConnectedOrConnecting()) || (netInfoWifi != null && netInfoWifi.isConnectedOrConnecting())) {
            isOnline = true;
        } else {
            isOnline = false;
        }
    }
    /**
     * Called once from onCreate to wire the two volume labels.
     */
    private void CreateEvent() {
        TextView max = findViewById(R.id.id_max);
        TextView min = findViewById(R.id.id_min);

        max.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ChangeVolume(1);
                // Returning false leaves the event to the view's own handling; each event
                // delivered here steps the volume once.
                return false;
            }
        });

        min.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ChangeVolume(-1);
                return false;
            }
        });
    }
    /**
     * Adjusts the volume by one step in the given direction, +1 or -1, and plays the feedback
     * sound.
     */
    private void ChangeVolume(int direction) {
        // The direction values 1 and -1 equal AudioManager.ADJUST_RAISE and ADJUST_LOWER; the
        // system picks which stream to change.
        audioManager.adjustVolume(direction , AudioManager.FLAG_PLAY_SOUND  );
    }

    public void ClickedFacebook(View v){
        OpenSite("https://www.facebook.com/people/Example-Page/000000000000000/");
    }
    /**
     * Sends a plain-text share through the system chooser; any exception thrown while building or
     * starting it is swallowed, so the tap then does nothing.
     */
    public void ShareApp(View v){
        try
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            // Tipo de contenido (texto)
            sendIntent.setType("text/plain");

            // Nombre de la aplicación
            String ap_name = getApplicationInfo().loadLabel(getPackageManager()).toString();

            // Asunto del texto
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, ap_name);

            // Texto
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\n" + "Te recomiendo esta aplicación" + "\n\n" + "https://play.google.com/store/apps/details?id=" + "com.example.app" + "\n\n");

            startActivity(Intent.createChooser(sendIntent, "Compartir: " + ap_name));
        }
        catch (Exception e) {
            // Sin contenido
        }

    }
    public void ClickedInstagram(View view) {
       OpenSite("https://www.instagram.com/example.page/");
    }

    public void ClickedPage(View view){
        OpenSite("https://www.facebook.com/groups/000000000000000/");
    }

    public void ClickedWhastapp(View view){
        OpenSite("https://api.whatsapp.com/send/?phone=0000000000000");
    }

    public void  ClickedTwitter(View  view){
        OpenSite("https://twitter.com/ExamplePage");
    }

    /**
     * startActivity throws ActivityNotFoundException when nothing handles the URI, and it is not
     * caught here.
     */
    private void OpenSite(String site){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(site));
        startActivity(intent);
    }

    /**
     * Used once from onCreate to set the background of the fondoid GridLayout.
     */
    private void ChangeBackground(int image){
        GridLayout mainLayout = findViewById(R.id.fondoid);
        mainLayout.setBackgroundResource(image);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Playback may have changed while the screen was hidden, for example through the call
        // listener, so the icon is re-read from the player.
        if(!music.isPlaying()){
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        }else {
            buttonPlayStop.setImageResource(R.drawable.stopbutton);
        }
    }
    @Override
    public void onPause(){
        super.onPause();

    }
    @Override
    public void onStart() {
        super.onStart();


    }
    @Override
    public void onStop(){
        super.onStop();
        // Every second the new thread resets the audio mode to MODE_NORMAL and turns speakerphone
        // on; each onStop assigns a new Thread to threadcall, so a later interrupt reaches only
        // the latest one.
        threadcall = new Thread() {
            public void run() {

                try {

                    while ( true ) {
                        // sleep is the only interruption point: an interrupt arriving during
                        // setMode is seen on the next sleep, which throws and leaves the loop.
                        sleep(1000);

                        audioManager.setMode(AudioManager.MODE_NORMAL);

                        if(!audioManager.isSpeakerphoneOn()) audioManager.setSpeakerphoneOn(true);

                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        threadcall.start();
    }
    @Override
    public void onRestart() {
        super.onRestart();
        // Ends the mode-forcing thread now that the activity is visible again, then refreshes the
        // button from the player.
        threadcall.interrupt();
        if(!music.isPlaying()){
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        }else {
            buttonPlayStop.setImageResource(R.drawable.stopbutton);
        }

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
     // Focus loss or gain does not pause or resume the player here; only the icon is re-synced.
     if(!music.isPlaying()){
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        }else {
            buttonPlayStop.setImageResource(R.drawable.stopbutton);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses the shared player when the activity is destroyed, then stops the foreground
        // service that kept it alive and ends this screen's threads.
        music.stop();
        stopService(serviceIntent);
        thread.interrupt();
        threadcall.interrupt();
    }

    public void ExitApp(View view){
        try {
            // The foreground service is stopped first, then the task is removed and the process
            // killed; any exception from these calls is ignored.
            stopService(serviceIntent);
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
            moveTaskToBack(true);
            finish();
            System.exit(0);
        } catch (Exception e) {}
    }


}
