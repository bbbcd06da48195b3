/*
 * STAND-IN support: starts the wallhaven.cc stand-in (WallhavenServer) once, before any test of
 * the run. Registered with surefire as a JUnit listener.
 */
package wallhavenstub;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        try {
            WallhavenServer.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
