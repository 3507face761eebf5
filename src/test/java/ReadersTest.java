import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The menus' cursor and window, the text layout, and the readers of the pack and the texts. */
public class ReadersTest {

   @Test
   public void menuCursorSkipsHiddenEntriesWrapsAndKeepsItsWindow() throws Exception {
      Phone p = Phone.start(false);
      p.toMainMenu();
      SlotSelector menu = p.game.mainMenu;
      // Resume (26) and Continue (28) are hidden; four of the five others fit the window.
      assertEquals(27, menu.base + menu.cursor);
      p.press(Phone.DOWN);
      assertEquals(29, menu.base + menu.cursor);
      p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
      assertEquals(32, menu.base + menu.cursor);
      assertEquals(4, menu.countFreeRange(menu.top, menu.cursor));
      p.press(Phone.DOWN);
      assertEquals(27, menu.base + menu.cursor);
      assertEquals(1, menu.countFreeRange(menu.top, menu.cursor));
      p.press(Phone.UP);
      assertEquals(32, menu.base + menu.cursor);
      // Two keys pressed in the same pass move nothing.
      p.game.keyPressed(Phone.UP);
      p.game.keyPressed(Phone.DOWN);
      p.step();
      assertEquals(32, menu.base + menu.cursor);

      // Moving down a longer list keeps one entry visible below the cursor, until the end.
      SlotSelector list = new SlotSelector(8, 0);
      list.window = 4;
      list.move(false);
      list.move(false);
      list.move(false);
      assertEquals(1, list.top);
      for (int i = 0; i < 4; i++) {
         list.move(false);
      }
      assertEquals(4, list.top);
   }

   @Test
   public void textWrapsAtSpacesLineBreaksAndLineWidthAndScrollsWithinBounds() throws Exception {
      Phone p = Phone.start(false);
      p.toMainMenu();
      PagedText text = p.game.text;
      // "New game" is 8 characters of 8 pixels less the last gap: 63 pixels.
      text.wrapText(27, 63, 10);
      assertEquals(1, text.getLineCount());
      text.wrapText(27, 62, 10);
      assertEquals(2, text.getLineCount());
      assertEquals(1, text.getMaxScroll());
      // A word wider than the line is cut at the width: "Command" in 30 pixels is 3, 3 and 1.
      text.wrapText(61, 30, 10);
      assertEquals(3, text.getLineCount());
      // Every \r starts a line: the help page has three.
      text.loadPages(84, 1);
      text.wrapText(84, 30000, 100);
      assertEquals(4, text.getLineCount());
      assertEquals(0, text.getMaxScroll());
      text.wrapText(84, 117, 50);
      text.scrollDown(100);
      assertEquals(text.getMaxScroll(), text.getScrollOffset());
      assertEquals(text.getLineCount() - 5, text.getMaxScroll());
      text.scrollUp(100);
      assertEquals(0, text.getScrollOffset());
   }

   @Test
   public void packAndTextReadersReadEntriesInOrderAndRewind() throws Exception {
      Phone p = Phone.start(false);
      p.toMainMenu();
      GameCanvas g = p.game;
      g.openResource("/resources.pak");
      assertEquals(170, g.resourceCount);
      g.images = new javax.microedition.lcdui.Image[g.resourceCount];
      g.loadImages(0, 166);
      assertEquals(102, g.images[1].getWidth());
      assertEquals(24, g.images[165].getWidth());
      assertEquals(16, g.images[164].getWidth());
      g.images[1] = null;
      g.loadImages(1, 1);
      assertEquals(80, g.images[1].getHeight());
      // A stream may read and skip fewer bytes than asked, as a packed jar's stream does.
      g.openResource("/resources.pak");
      shortenReads(g, "resourceStream");
      g.images = new javax.microedition.lcdui.Image[g.resourceCount];
      g.loadImages(0, 2);
      g.loadImages(164, 2);
      assertEquals(102, g.images[1].getWidth());
      assertEquals(24, g.images[165].getWidth());

      PagedText text = new PagedText("/text.res");
      shortenReads(text, "dataStream");
      text.loadPages(27, 2);
      assertEquals("Continue", new String(text.pages[28]));
      text.loadPages(9, 1);
      assertEquals("Upgrades", new String(text.pages[9]));
      assertEquals("New game", new String(text.pages[27]));
   }

   /** Gives a reader a stream that reads and skips at most 40 bytes a call. */
   static void shortenReads(Object reader, String field) throws Exception {
      java.lang.reflect.Field stream = reader.getClass().getDeclaredField(field);
      stream.setAccessible(true);
      java.io.InputStream in = new java.io.FilterInputStream((java.io.InputStream) stream.get(reader)) {
         public int read(byte[] b, int off, int len) throws java.io.IOException {
            return super.read(b, off, Math.min(len, 40));
         }

         public long skip(long n) throws java.io.IOException {
            return super.skip(Math.min(n, 40));
         }
      };
      stream.set(reader, stream.getType() == java.io.DataInputStream.class ? new java.io.DataInputStream(in) : in);
   }
}
