/*
 * Downloads an image from a URL given in the start intent and saves it to a wallhaven folder under
 * the public Pictures directory, working off the main thread. onStartCommand reads the NAME and
 * PATH extras and hands them, with its start id, to a DownloadImage task. The task copies the
 * stream to disk in the background. Back on the main thread it reports the result with a toast, a
 * broadcast whose action is the image name, and a media scan. Each task stops the service with its
 * own start id, so the service stops once the task for the most recent request reports back.
 */
package miralor.wallhaven;

import android.app.Service;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloadImageService extends Service {

    public DownloadImageService() {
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
        String imgName = intent.getStringExtra("NAME");
        String imgUrl = intent.getStringExtra("PATH");

        // The task keeps only a weak reference to the service, and startId is passed so the task
        // can later stop just this request.
        new DownloadImage(this,imgUrl,imgName,startId).execute();



        // The superclass result asks the system to recreate the service after it is killed, and
        // that restart is the null-intent case handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    private class DownloadImage extends AsyncTask<Void,Void,Void>{
        WeakReference <DownloadImageService> downloadImageServiceWeakReference;
        String path;
        String imageName;
        int startId;
        private DownloadImage(DownloadImageService downloadImageService,String path,String imageName,int startId){
            downloadImageServiceWeakReference = new WeakReference<>(downloadImageService);
            this.path = path;
            this.imageName = imageName;
            this.startId = startId;
        }
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
         * the main thread sees the background result.
         */
        boolean imageSaved = false;

        @Override
        protected Void doInBackground(Void... params) {
            // onPostExecute rebuilds the same directory path for the media scan, so the two paths
            // must stay in step.
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+ "/wallhaven/");
            if(!f.exists()){
                f.mkdir();
            }
            try{
                File target = new File(f, imageName);
                // Comparing canonical paths rejects names that leave the folder. For example,
                // "../x.jpg" resolves to Pictures/x.jpg, which lacks the wallhaven/ prefix, so the
                // copy is skipped and the failure toast shows.
                if(!target.getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)){
                    throw new IOException("Invalid image name: " + imageName);
                }
                // both streams are closed on leaving the block, also when a read or write fails
                try (InputStream in = new URL(path).openStream();
                     OutputStream out = new FileOutputStream(target)){
                    int read;
                    byte bytes[] = new byte[1024];

                    // Copies in 1024-byte chunks. read returns -1 only at end of stream, and only
                    // the bytes actually read into each chunk are written.
                    while((read = in.read(bytes)) != -1){
                        out.write(bytes,0,read);
                    }
                }
                imageSaved = true;

            }catch (IOException e){
                e.printStackTrace();
                imageSaved = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            DownloadImageService downloadImageService = downloadImageServiceWeakReference.get();

            if(imageSaved){

                Toast.makeText(downloadImageService,imageName+" saved",Toast.LENGTH_SHORT).show();

                // The broadcast action is the image name itself, so a receiver must register for
                // that exact name to learn of this download.
                downloadImageService.sendBroadcast(new Intent(imageName));
                // Let the media scanner index the saved file so gallery apps show it
                MediaScannerConnection.scanFile(downloadImageService,new String[]{new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+ "/wallhaven/"+imageName).getAbsolutePath()},
                        null, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
            }else{
                Toast.makeText(downloadImageService,"Couldn't save image!",Toast.LENGTH_LONG).show();
            }

            // Runs on both success and failure, so the service ends once this download reports
            // back, unless a later download has started since.
            downloadImageService.stopSelf(startId);

        }
    }
}
