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
 * Class setting Auto Wallpaper
 * -gets filenames from db, takes the one at the next index from SP and sets it as wallpaper
 * by the chosen size option
 * -cancels alarms if db is empty
 * -creates notification that changes its picture based on filenames
 */
public class AWCReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int WIDTH = intent.getExtras().getInt("WIDTH");
        int HEIGHT = intent.getExtras().getInt("HEIGHT");
        Runnable runnable = new Runnable() { //work is done off the main thread
            @Override
            public void run() {
                int browser_index = PreferenceManager.getDefaultSharedPreferences(context).getInt("NEXT_INDEX", 0); //gets current index by sharedpreferences
                AWC_DBHelper awcDBHelper = new AWC_DBHelper(context); //initialization of AWC_DBHelper class
                Cursor name = awcDBHelper.getAllData(); //gets cursor from db
                if (name.getCount() > 0){ //if db is not empty
                    List<String> filename = new ArrayList<>();
                    name.moveToFirst();
                    for (int i = 0; i < name.getCount(); i++){
                        filename.add(name.getString(1)); //gets FILE_NAME column (index 1) from current db row
                        name.moveToNext();
                    }
                    name.close();
                    boolean isSetNotificaton = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("awc_notification", false);
                    if (browser_index < filename.size()){ //if Next Index from SP is lower than db's number of rows (size)
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("NEXT_INDEX", browser_index+1).apply(); //SP edit and put browser_index + 1
                        setWallpaper(context, HEIGHT, WIDTH, filename.get(browser_index), awcDBHelper); // set wallpaper at current index
                        if (isSetNotificaton){
                            createNotification(context, filename.get(browser_index), WIDTH, HEIGHT); //set notification
                        }
                    }
                    else{ //if SP's index is same or higher than db's size, then
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("NEXT_INDEX", 1).apply(); //set next index = 1 because the first image is set now
                        setWallpaper(context, HEIGHT, WIDTH, filename.get(0), awcDBHelper);
                        if (isSetNotificaton){
                            createNotification(context, filename.get(0), WIDTH, HEIGHT);
                        }
                    }
                }
                else{ //but if db is empty
                    name.close();
                    AWC_Alarms awcAlarms = new AWC_Alarms();
                    awcAlarms.cancelAlarms(context); // remove alarms because there is nothing to set
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public void createNotification(Context context, String filename, int WIDTH, int HEIGHT){
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // notification channel is needed on Android O and higher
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
        intent1.putExtra("FILE_NAME", filename);
        intent1.putExtra("WIDTH", WIDTH);
        intent1.putExtra("HEIGHT", HEIGHT);
        PendingIntent intent_remove = PendingIntent.getBroadcast(context, 0, intent1, flagImmutable);
        Intent intent2 = new Intent(context, AWCActionReceiver.class);
        intent2.setAction("STOP");
        PendingIntent intent_stop = PendingIntent.getBroadcast(context, 0, intent2, flagImmutable);
        String imageFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/wallhaven/";
        //path to saved images
        Bitmap bitmap = BitmapFactory.decodeFile(imageFolder + filename); //filemame to bitmap to actually add new image
        Notification notification = new NotificationCompat.Builder(context, "AWC") //creates notification
                .setSmallIcon(R.drawable.ic_fa_image) //small icon -  one with top bar
                .setColor(context.getColor(R.color.Green))
                .setOnlyAlertOnce(true) // allow vibration, sound, popping ONLY if notification does not exist yet
                .setSound(null)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.auto_wallpaper)) //Notification title
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap))
                .addAction(R.drawable.ic_baseline_skip_next_24, context.getString(R.string.next), intent_next) //Next button
                .addAction(R.drawable.ic_baseline_remove_24, context.getString(R.string.uncheck), intent_remove)
                .addAction(R.drawable.ic_baseline_stop_24, context.getString(R.string.stop), intent_stop)
                .build();
        notificationManager.notify(0, notification); //notification's ID
    }

    public void setWallpaper(Context context, int HEIGHT, int WIDTH, String filename, AWC_DBHelper awcDBHelper){
        String imageFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/wallhaven/";
        Bitmap bitmap = BitmapFactory.decodeFile(imageFolder + filename); //new bitmap from file
        if (bitmap != null){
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
        else{
            awcDBHelper.deleteData(filename);
        }
    }
}
