package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen
  implements Scene {
  private Message completeMessage;
  private long startTime;
  private Image splashImage;

  public static String themePath = "/theme.mid";

  private int progress = 0;
  private int delayMillis = 100;

  /**
   * A missing or unreadable image is ignored, and paint then draws nothing, so the splash still
   * times out normally.
   */
  public SplashScreen(String imageResource, Message onComplete) {
    super("Splash");

    try {
      splashImage = Image.createImage(new StringBuffer().append("/").append(imageResource).toString());
    } catch (Exception localException)
    {
    }

    completeMessage = onComplete;
    startTime = System.currentTimeMillis();
  }

  public final void load()
  {
    try
    {
      progress = 30;
      // Each sleep spaces the progress steps 30, 70 and 100 so a loading display can show them
      // before the pending clip plays.
      Thread.sleep(delayMillis);
      ((MainCanvas)manager).loadPendingClip(themePath);

      progress = 70;

      Thread.sleep(delayMillis);
      progress = 100;

      Thread.sleep(delayMillis);

      ((MainCanvas)manager).playPendingClip();
    }
    catch (Exception localException)
    {
    }
  }

  public final void unload()
  {
    // References are dropped before System.gc() so the splash image can actually be reclaimed.
    splashImage = null;
    completeMessage = null;

    System.gc();
  }

  public final void onKey(int keyCode, long eventTime)
  {
    // Any key, and the five-second timeout through keyCode 42, hands the stored message to the
    // dialog manager and then leaves the splash.
    DialogManager.route(completeMessage, this, manager);
    manager.popLabel();
    manager.closeNamedWidget(name);
  }

  public final void paint(Graphics g)
  {
    if (splashImage != null)
      g.drawImage(splashImage, (manager.getWidth() - splashImage.getWidth()) / 2, (manager.getHeight() - splashImage.getHeight()) / 2, 20);
  }

  public final void update()
  {
    // leave the splash automatically after five seconds
    if (System.currentTimeMillis() - startTime > 5000L)
    {
      onKey(42, 0L);
    }
  }

  public final int getProgress()
  {
    return progress;
  }
}
