/*
 * Shows a question with two options on a white 240x320 screen; left or right toggles between them,
 * and select or either soft key moves to the next scene. On resume the choice is saved to
 * OptionsScene.soundSetting and sound is toggled to match, option 0 meaning enabled.
 */
import javax.microedition.lcdui.Font;

public final class SoundPromptScreen
    extends ManagerScreen {

  private String[] labels = {
      "打开声音？", "是", "否"};
  /**
   * Bold system fonts: medium for the question, small for the options.
   */
  private Font[] fonts = {
      Font.getFont(0, 1, 0), Font.getFont(0, 1, 8)};
  /**
   * Top of the question at slot 0 and of the two option rows after it.
   */
  private int[] optionY = new int[3];
  private int[] optionColors = {
      13695198, 16376269};
  private int optionX;
  private int optionWidth;
  private int optionHeight;
  private int selected = 0;

  public SoundPromptScreen() {
    boolean started = midlet.app.started;
  }

  public final void onLoad() {
    super.onLoad();
    // The last choice, read back from the options record by OptionsScene, is offered first.
    this.selected = ((OptionsScene) midlet.scene_list[2]).soundSetting;
    // Options are as wide as the wider label plus 12 and as tall as the font plus 3 above and
    // below. The question, a 7-pixel gap and both rows are centred on y 160: font heights 16 and
    // 14 give rows of 20, a block of 63 and tops at 129, 152 and 172.
    this.optionWidth = Math.max(this.fonts[1].stringWidth(this.labels[1]),
                                this.fonts[1].stringWidth(this.labels[2])) + 12;
    this.optionHeight = this.fonts[1].getHeight() + 3 + 3;
    this.optionX = 120 - (this.optionWidth >> 1);
    int totalHeight = this.fonts[0].getHeight() + 7 + this.optionHeight +
        this.optionHeight;
    this.optionY[0] = 160 - (totalHeight >> 1);
    this.optionY[1] = this.optionY[0] + this.fonts[0].getHeight() + 7;
    this.optionY[2] = this.optionY[1] + this.optionHeight;
    midlet.needsRepaint = true;
  }

  public final void onResume() {
    super.onResume();
    midlet.scene_list[0] = null;
    ((OptionsScene) midlet.scene_list[2]).soundSetting
        = this.selected;
    // (selected == 0) is compared with enabled, so sound toggles only when they differ.
    if (GameMidlet.sound != null && this.selected == 0 != GameMidlet.sound.enabled) {
      GameMidlet.sound.toggleEnabled();
    }
    System.gc();
  }

  public final void update() {
    if (!GameMidlet.selectHeld && !GameMidlet.rightSoftHeld && !GameMidlet.leftSoftHeld) {
      if (GameMidlet.leftHeld || GameMidlet.rightHeld) {
        // Held flags are cleared so one press toggles once.
        GameMidlet.rightHeld = false;
        GameMidlet.leftHeld = false;
        this.selected ^= 1;
        midlet.needsRepaint = true;
      }
      return;
    }
    // All three are cleared, whichever one was pressed.
    GameMidlet.leftSoftHeld = false;
    GameMidlet.rightSoftHeld = false;
    GameMidlet.selectHeld = false;
    midlet.setRequestedScene(midlet.scene.currentIndex + 1);
  }

  public final void setActive(boolean full) {
    if (full) {
      resetClip(gfx);
      gfx.setColor(16777215);
      gfx.fillRect(0, 0, 240, 320);
      gfx.setFont(this.fonts[0]);
      gfx.setColor(0);
      gfx.drawString(this.labels[0], 120, this.optionY[0], 17);
      gfx.setFont(this.fonts[1]);
      for (int i = 1; i <= 2; i++) {
        if (i - 1 == this.selected) {
          gfx.setColor(this.optionColors[i - 1]);
          gfx.fillRect(this.optionX, this.optionY[i],
                                this.optionWidth, this.optionHeight);
          gfx.setColor(0);
          // Width and height minus one make the outline cover the same pixels as the fill's edge.
          gfx.drawRect(this.optionX, this.optionY[i],
                                this.optionWidth - 1, this.optionHeight - 1);
        }
        gfx.drawString(this.labels[i], 120, this.optionY[i] + 3, 17);
      }
    }
  }

  public final void handleEvent(Widget element, int action) {}
}
