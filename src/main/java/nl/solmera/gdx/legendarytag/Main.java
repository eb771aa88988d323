/*
 * Desktop entry point that opens a 640x480 LWJGL window and hands control to the LegendaryTAG
 * listener.
 */
package nl.solmera.gdx.legendarytag;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

public class Main
{

	public static void main(String[] args) 
	{
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.title = "Apocowlypse";
        cfg.width = 640;
        cfg.height = 480;
		
		new LwjglApplication(new LegendaryTAG(), cfg);
	}

}
