package com.siemens.mp.media;

import javax.microedition.media.MediaException;

/**
 * Stand-in for the Siemens media API's Player, which only the phone has: the members GameCanvas
 * calls, each handed on to a MicroEmulator javax.microedition.media.Player.
 */
public class Player {
   private javax.microedition.media.Player player;

   Player(javax.microedition.media.Player player) {
      this.player = player;
   }

   public void realize() throws MediaException {
      this.player.realize();
   }

   public void prefetch() throws MediaException {
      this.player.prefetch();
   }

   public void setLoopCount(int count) {
      this.player.setLoopCount(count);
   }

   public void start() throws MediaException {
      this.player.start();
   }

   public void stop() throws MediaException {
      this.player.stop();
   }

   public int getState() {
      return this.player.getState();
   }
}
