package miralor.wallhaven;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class performing Auto Wallpaper Changer's ACTIONS. Created only with Intent.
 * NEXT - sets the image at the next index as wallpaper, like AWCReceiver does.
 * REMOVE - first gets a filename and deletes it from db so it wont be set anymore. Then takes
 * next index and sets it and creates new notification with this filename.
 * STOP - just Stops all alarms and removes notification
 */
public class AWCActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat.from(context).cancel(0); // before the threads below post the new notification
        if (intent.getAction() != null && intent.getAction().equals("NEXT")){
            int WIDTH = intent.getExtras().getInt("WIDTH");
            int HEIGHT = intent.getExtras().getInt("HEIGHT");
            AWC_DBHelper awcDBHelper = new AWC_DBHelper(context);
            Cursor name = awcDBHelper.getAllData();
            List<String> filename = new ArrayList<>();
            if (name.getCount() > 0){ //if db is not empty
                name.moveToFirst();
                for (int i = 0; i < name.getCount(); i++){
                    filename.add(name.getString(1)); //adds FILE_NAME column data from db to list
                    name.moveToNext();
                }
                int browser_index = PreferenceManager.getDefaultSharedPreferences(context).getInt("NEXT_INDEX", 0);
                // index from SP
                int nextIndex;
                if (browser_index < name.getCount()){ //if browser_index is not lower than db's size, then index is resetted (else part)
                    nextIndex = browser_index;
                }
                else{
                    nextIndex = 0;
                }
                Runnable runnable = new Runnable() { //sets wallpaper, shows notification and increments the index
                    @Override
                    public void run() {
                        setWallpaper(context, HEIGHT, WIDTH, filename.get(nextIndex), awcDBHelper);
                        createNotification(context, filename.get(nextIndex), WIDTH, HEIGHT);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("NEXT_INDEX", nextIndex+1).apply();
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
            }
            else{ //if db is empty
                AWC_Alarms awcAlarms = new AWC_Alarms();
                awcAlarms.cancelAlarms(context); // remove alarms because there is nothing to set
            }
            name.close();
        }
        if (intent.getAction() != null && intent.getAction().equals("REMOVE")){
            String FILE_NAME = intent.getExtras().getString("FILE_NAME");
            int WIDTH = intent.getExtras().getInt("WIDTH");
            int HEIGHT = intent.getExtras().getInt("HEIGHT");
            if (!FILE_NAME.equals("")){
                AWC_DBHelper awcDBHelper = new AWC_DBHelper(context);
                awcDBHelper.deleteData(FILE_NAME); // removes file from db
                int browser_index = PreferenceManager.getDefaultSharedPreferences(context).getInt("NEXT_INDEX", 0);
                Cursor name = awcDBHelper.getAllData();
                if (name.getCount() > 0){
                    List<String> filename = new ArrayList<>();
                    name.moveToFirst();
                    for (int i = 0; i < name.getCount(); i++){
                        filename.add(name.getString(1));
                        name.moveToNext();
                    }
                    String filenameNew;
                    // the removed file was at browser_index-1, so the following file has moved to that position
                    // and the index in sp is not incremented
                    if (browser_index > 0 && browser_index <= name.getCount()){
                        filenameNew = filename.get(browser_index-1);
                    }
                    else {
                        filenameNew = filename.get(0);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("NEXT_INDEX", 0+1).apply();
                    }
                    name.close();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            setWallpaper(context, HEIGHT, WIDTH, filenameNew, awcDBHelper);
                            createNotification(context, filenameNew, WIDTH, HEIGHT);
                        }
                    };
                    Thread thread = new Thread(runnable);
                    thread.start();
                }
                else{
                    name.close();
                    AWC_Alarms awcAlarms = new AWC_Alarms();
                    awcAlarms.cancelAlarms(context);
                }
            }
        }
        if (intent.getAction() != null && intent.getAction().equals("STOP")){
            AWC_Alarms awc_alarms = new AWC_Alarms();
            if (awc_alarms.checkAlarms(context)){ //if alarms are running
                awc_alarms.cancelAlarms(context); //remove them
            }
        }
    }

    public void setWallpaper(Context context, int HEIGHT, int WIDTH, String filenameNew, AWC_DBHelper awcDBHelper){
        String imageFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/wallhaven/";
        //absolute image path
        Bitmap bitmap = BitmapFactory.decodeFile(imageFolder + filenameNew); //new bitmap from file
        if (bitmap != null){ //if bitmap exists
            String wallpaper_size = PreferenceManager.getDefaultSharedPreferences(context).getString("awc_size", "0");
            WallpaperManager manager = WallpaperManager.getInstance(context);
            switch (wallpaper_size){
                case "0": //regular
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                            (int)(HEIGHT * ((float)bitmap.getWidth()/bitmap.getHeight())),
                            HEIGHT, true); //set bitmap with new height and by prediction width
                    boolean portrait1 = WIDTH < HEIGHT ? true : false; //check if orientation is portrait or landscape
                    int cropStart1 = 0; // starting point - by default 0 ( for example landscape orientation - > would start from beginning)
                    int cropEnd1 = resizedBitmap.getWidth(); // end - by default same as bitmpas's width
                    if (portrait1 && resizedBitmap.getWidth() > WIDTH){ //if portrait and the image is wider than the screen
                        cropStart1 = (int)(resizedBitmap.getWidth() / 2f) - (int)(WIDTH / 2f); // new cropStart cuz at middle of image
                        cropEnd1 = (int)(resizedBitmap.getWidth() / 2f) + (int)(WIDTH / 2f); // new end
                    }
                    Bitmap resizedBitmap1 = Bitmap.createBitmap(resizedBitmap, cropStart1, 0, cropEnd1 - cropStart1, resizedBitmap.getHeight()); //new reisized bitmap for wallpaper
                    try {
                        manager.setBitmap(resizedBitmap1); //set new wallpaper
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                case "1": //height fit
                    Bitmap resizedBitmap2 = Bitmap.createScaledBitmap(bitmap,
                            (int)(HEIGHT * ((float)bitmap.getWidth()/bitmap.getHeight())),
                            HEIGHT, true);
                    try {
                        manager.setBitmap(resizedBitmap2);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                case "2": //actual size
                    try {
                        manager.setBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        else{ //but the file does not exist, for example if user deleted the file
            awcDBHelper.deleteData(filenameNew); // deleted from db
        }
    }

    public void createNotification(Context context, String filenameNew, int WIDTH, int HEIGHT){
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("AWC", context.getString(R.string.auto_wallpaper), importance);
            notificationChannel.setDescription(context.getString(R.string.auto_wallpaper));
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        int flagImmutable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flagImmutable = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        else{
            flagImmutable = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        Intent intent = new Intent(context, AWCActionReceiver.class);
        intent.setAction("NEXT");
        intent.putExtra("WIDTH", WIDTH);
        intent.putExtra("HEIGHT", HEIGHT);
        PendingIntent intent_next = PendingIntent.getBroadcast(context, 0, intent, flagImmutable);
        Intent intent1 = new Intent(context, AWCActionReceiver.class);
        intent1.setAction("REMOVE");
        intent1.putExtra("FILE_NAME", filenameNew);
        intent1.putExtra("WIDTH", WIDTH);
        intent1.putExtra("HEIGHT", HEIGHT);
        PendingIntent intent_remove = PendingIntent.getBroadcast(context, 0, intent1, flagImmutable);
        Intent intent2 = new Intent(context, AWCActionReceiver.class);
        intent2.setAction("STOP");
        PendingIntent intent_stop = PendingIntent.getBroadcast(context, 0, intent2, flagImmutable);
        String imageFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/wallhaven/";
        //path to saved images
        Bitmap bitmap = BitmapFactory.decodeFile(imageFolder + filenameNew); //converting filemame to bitmap for adding image to notification
        Notification notification = new NotificationCompat.Builder(context, "AWC")
                .setSmallIcon(R.drawable.ic_fa_image) //set small icon
                .setColor(context.getColor(R.color.Green))
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.auto_wallpaper)) //set content text
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)) //set bigPicture image
                .addAction(R.drawable.ic_baseline_skip_next_24, context.getString(R.string.next), intent_next) //show Next button and open AWCActionReceiver.class
                .addAction(R.drawable.ic_baseline_remove_24, context.getString(R.string.uncheck), intent_remove)
                .addAction(R.drawable.ic_baseline_stop_24, context.getString(R.string.stop), intent_stop)
                .build();
        notificationManager.notify(0, notification);
    }
}
