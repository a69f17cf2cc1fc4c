/*
 * Draws one floating popup character, or the miss image, and counts down its life once per draw
 * call. When only a few frames are left it jitters up and down, and after that it reports done.
 * Example: a delay of 4 gives a life of 12, so done is set on the 13th call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FloatingGlyph {
   public int x;
   public int y;
   public int offset;
   public int life;
   public int amplitude;
   public String text;
   public boolean done;
   public int kind;
   public final BattleScene owner;

   public FloatingGlyph(BattleScene owner, String text, int x, int y, int delay, int kind) {
      this.owner = owner;
      this.offset = 0;
      this.life = 8;
      this.amplitude = 5;
      this.text = text;
      this.x = x;
      this.y = y;
      this.life += delay;
      this.done = false;
      this.kind = kind;
   }

   public final void draw(Graphics graphics) {
      // The miss text uses an image; other text is drawn with the number image for kind 1, 2 or 3.
      if (this.text.equals("未击中")) {
         graphics.drawImage(GameCanvas.getImage(40), this.x, this.y + this.offset, Graphics.LEFT | Graphics.TOP);
      } else if (this.kind == 1) {
         GameCanvas.drawNumber(graphics, GameCanvas.getImage(44), this.text, this.x, this.y + this.offset, 7, 0);
      } else if (this.kind == 2) {
         GameCanvas.drawNumber(graphics, GameCanvas.getImage(45), this.text, this.x, this.y + this.offset, 7, 0);
      } else if (this.kind == 3) {
         GameCanvas.drawNumber(graphics, GameCanvas.getImage(46), this.text, this.x, this.y + this.offset, 7, 0);
      }

      if (this.life > 0) {
         // shake with a shrinking amplitude during the last frames
         if (this.life < 7) {
            if (this.life % 2 == 0) {
               this.offset = -this.amplitude;
            } else {
               this.offset = this.amplitude;
            }

            if (this.amplitude > 1) {
               --this.amplitude;
            }
         }

         --this.life;
      } else {
         this.done = true;
      }

   }
}
