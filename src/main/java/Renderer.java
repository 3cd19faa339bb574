import javax.microedition.lcdui.Graphics;

// The game's text tables, and the drawing of its white text.
final class Renderer {
   private int width;
   private int height;
   int fontSize = 0; // inset of the corner labels, in pixels
   String[] glyphIds;
   String[] iconIds;
   String[] lines;
   String[] poses;
   String text;

   Renderer(int width, int height) {
      this.width = width;
      this.height = height;
   }

   final void init() {
      this.glyphIds = new String[]{"新游戏", "继续游戏", "更多游戏", "声音设置", "游戏帮助", "关于游戏", "退出", "", "", "", "确定", "返回"};
      this.iconIds = new String[]{"返回", "菜单", "暂停"};
      this.lines = new String[]{"继续游戏", "声音设置", "游戏帮助", "返回主菜单"};
      this.poses = new String[]{"方向键或2468键移动", "按5键或中键攻击", "消灭每波敌人才能前进"};
      this.text = "方向键或2/4/6/8：移动\n1/3：背身移动\n5或中键：攻击\n左软键：菜单\n右软键：暂停";
   }

   final void drawText(Graphics g, int x, int y, String s) {
      g.setFont(Fonts.font);
      g.setColor(0xFFFFFF);
      g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
   }

   // centred on the screen width, moved x across
   final void drawTextLine(Graphics g, int x, int y, String s) {
      g.setFont(Fonts.font);
      g.setColor(0xFFFFFF);
      g.drawString(s, (this.width >> 1) + x, y, Graphics.TOP | Graphics.HCENTER);
   }

   // a soft-key label in the bottom corner that anchor names, moved dx insets across and dy up
   final void drawGlyph(Graphics g, int dx, int dy, String s, int anchor) {
      int x = (anchor & Graphics.RIGHT) != 0 ? this.width : 0;
      g.setFont(Fonts.font);
      g.setColor(0xFFFFFF);
      g.drawString(s, x + dx * this.fontSize, this.height - dy * this.fontSize, anchor);
   }
}
