package com.siemens.mp.media;

import java.io.InputStream;

/**
 * Stand-in for the Siemens media API's Manager, which only the phone has. It holds only what
 * GameCanvas calls and hands the work on to MicroEmulator's javax.microedition.media, whose MIDI
 * player takes the content type "audio/midi".
 */
public class Manager {

   public static Player createPlayer(InputStream stream, String type) throws Exception {
      if (type.equals("audio/x-mid")) {
         type = "audio/midi";
      }

      return new Player(javax.microedition.media.Manager.createPlayer(stream, type));
   }
}
