/*
 * Sets the device wallpaper from an image file whose path arrives in the PATH extra of the start
 * intent. onStartCommand hands the path and start id to a SetWallpaper task, which decodes the
 * file and applies it through WallpaperManager in the background. Back on the main thread the task
 * shows a toast, broadcasts WL_CHANGED on success, and stops the service for that start id.
 */
package miralor.wallhaven;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SetWallpaperService extends Service {
    public SetWallpaperService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null){ // restarted by the system after it was killed: there is no request
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String imgUrl = intent.getStringExtra("PATH");
        new SetWallpaper(this,imgUrl,startId).execute();

        // Returns the superclass result, under which the system may recreate the killed service
        // with a null intent, the case handled at the top.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The class is static and holds the service only weakly, so a pending task does not keep a
     * destroyed service alive. Both callbacks fetch the service again and give up if it was
     * collected.
     */
    private static class SetWallpaper extends AsyncTask<Void,Void,Void> {
        WeakReference <SetWallpaperService> wallpaperServiceWeakReference;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs only
         * after doInBackground returns.
         */
        boolean wlChanged = false;
        String path;
        int startId;

        private SetWallpaper(SetWallpaperService setWallpaperService,String path,int startId){
            wallpaperServiceWeakReference =  new WeakReference<>(setWallpaperService);
            this.path = path;
            this.startId = startId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            SetWallpaperService setWallpaperService = wallpaperServiceWeakReference.get();
            if (setWallpaperService == null) return null; // the service is gone
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(setWallpaperService);
            Bitmap wlBitmap;
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // decodeFile returns null when the path cannot be read or decoded, and the default
            // options decode the image at full size.
            wlBitmap = BitmapFactory.decodeFile(path,bitmapOptions);

            try{
                // A null bitmap is turned into an IOException so it shares the failure path with
                // setBitmap errors and leaves wlChanged false.
                if (wlBitmap == null) throw new IOException("Cannot decode " + path);
                wallpaperManager.setBitmap(wlBitmap);
                wlChanged = true;
            }catch (IOException e){
                e.printStackTrace();
                wlChanged = false;
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            SetWallpaperService setWallpaperService = wallpaperServiceWeakReference.get();
            if(setWallpaperService == null) return; // the service is gone
            if(wlChanged){
                Toast.makeText(setWallpaperService,"Wallpaper changed",Toast.LENGTH_SHORT).show();
                // Receivers listen for the WL_CHANGED action to learn that the wallpaper was
                // replaced.
                setWallpaperService.sendBroadcast(new Intent("WL_CHANGED"));

            }else{
                Toast.makeText(setWallpaperService,"Couldn't change wallpaper!",Toast.LENGTH_SHORT).show();
            }

            // Stops the service whether or not the wallpaper was changed, unless a later request
            // has started since.
            setWallpaperService.stopSelf(startId);
        }
    }
}
