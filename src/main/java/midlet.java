/*
 * Connects the platform lifecycle to the game screen. startApp builds and starts a GameMidlet when
 * nothing is on the display and resumes it later. pauseApp pauses it, and destroyApp stops it
 * before telling the platform the midlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class midlet extends MIDlet {
  private Display display;
  private GameMidlet gameScreen;
  public static boolean started;

  public void startApp() {
    this.display = Display.getDisplay(this);
    Displayable current;
    // Because started is static, the launch check runs only once per process. If
    // TrialOnLaunches.expirationOnLaunches returns true, startApp returns without creating a
    // screen.
    if ((current = this.display.getCurrent()) == null) {
      if (!started) {
        if (TrialOnLaunches.expirationOnLaunches(this)) {
          return;
        }

        started = true;
        TrialOnLaunches.lshjavaCheckedExpiration();
      }

      this.gameScreen = new GameMidlet(this);
      this.display.setCurrent(this.gameScreen);
      this.gameScreen.start();
    } else {
      if (current == this.gameScreen) {
        this.gameScreen.resume();
      }

    }
  }

  public void pauseApp() {
    if (this.gameScreen != null) {
      this.gameScreen.pause();
    }

  }

  public void destroyApp(boolean unconditional) {
    if (this.gameScreen != null) {
      this.gameScreen.stop();
    }

    this.notifyDestroyed();
  }
}
