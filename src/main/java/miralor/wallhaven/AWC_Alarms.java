/*
 * Schedules, checks and cancels the repeating broadcast to AWCReceiver that drives the automatic
 * wallpaper change. All three methods build an Intent for AWCReceiver with request code 1, so
 * checkAlarms and cancelAlarms match the PendingIntent that setAlarms registered; the WIDTH and
 * HEIGHT extras play no part in that match. With FLAG_NO_CREATE, a lookup returns null instead of
 * creating a new PendingIntent, so a null result means no alarm is set.
 */
package miralor.wallhaven;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AWC_Alarms {

    public boolean checkAlarms(Context context){
        int flagImmutable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android S on, a mutability flag must be given, and FLAG_MUTABLE matches the
            // flag setAlarms uses.
            flagImmutable = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE;
        }
        else{
            flagImmutable = PendingIntent.FLAG_NO_CREATE;
        }
        Intent intent = new Intent(context, AWCReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, flagImmutable);
        return pendingIntent != null;
    }

    public void cancelAlarms(Context context){
        int flagImmutable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flagImmutable = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE;
        }
        else{
            flagImmutable = PendingIntent.FLAG_NO_CREATE;
        }
        Intent intent = new Intent(context, AWCReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, flagImmutable);
        if (pendingIntent == null) return; //no alarm was set, so there is nothing to cancel
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // The PendingIntent is cancelled as well as the alarm, so a later checkAlarms lookup
        // returns null and reports no alarm.
        pendingIntent.cancel();
    }

    public void setAlarms(Context context, int WIDTH, int HEIGHT, long checked_item){
        Intent intent = new Intent(context, AWCReceiver.class);
        intent.putExtra("WIDTH", WIDTH);
        intent.putExtra("HEIGHT", HEIGHT);
        int flagMutable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flagMutable = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        else{
            flagMutable = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, flagMutable);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first change fires 30000 ms (30 s) from now, then every checked_item milliseconds;
        // for example, 3600000 repeats hourly. FLAG_UPDATE_CURRENT replaces the extras of an
        // existing alarm with the new size.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, checked_item, pendingIntent); //set repeating interval for alarm (checked_item)
    }
}
