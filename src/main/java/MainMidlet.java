/*
 * Acts as a launcher MIDlet that first shows a MenuScreen2 and then hands the lifecycle to one of
 * three static game hosts. switchTo initializes the chosen host with this MIDlet and records it in
 * state (1 Game, 2 BitmapTextMidlet, 3 BitmapTextMidletAlt); destroyApp, pauseApp and startApp
 * dispatch on that state, with 0 meaning the menu is still active.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet{
	
	
	public MenuScreen2 menuScreen;
	public int state = 0;
	public static MainMidlet instance;
	
	public static boolean firstStart = true;
	
	/**
	 * An i outside 0 to 2 only drops menuScreen and leaves state unchanged.
	 */
	public final void switchTo (int i){
		menuScreen = null;		
		switch(i){
		case 0:
			Game.initialize(this);
			state = 1;
			Game.startOrResume();
			
			break;
		case 1:
			BitmapTextMidlet.initialize(this);
			state = 2;
			BitmapTextMidlet.startOrResume();
			break;
		case 2:
			BitmapTextMidletAlt.initialize(this);
			state = 3;
			BitmapTextMidletAlt.startOrResume();
			break;
		}
	}
	  
	public MainMidlet(){
		super();
		// Points each host's midlet field at this launcher before any host is chosen.
		instance = this;
		Game.midlet = this;
		BitmapTextMidlet.midlet = this;
		BitmapTextMidletAlt.midlet = this;
	}
	
	protected final void destroyApp(boolean arg0) {
		switch(state){
		case 0:
			if(menuScreen != null)
				menuScreen.stop();
			menuScreen = null;
			Display.getDisplay(instance).setCurrent(menuScreen);
			notifyDestroyed();

			break;
		case 1:
			Game.exit();
			break;
		case 2:
			BitmapTextMidlet.exit();
			break;
		case 3:
			BitmapTextMidletAlt.exit();
			break;
		}
	}

	protected final void pauseApp() {
		switch(state){
		case 1:
			Game.markPaused();
			break;
		case 2:
			BitmapTextMidlet.markPaused();
			break;
		case 3:
			BitmapTextMidletAlt.markPaused();
			break;
		}
	}

	protected final void startApp() {
		// Later starts resume the selected host; while state is 0 they do nothing.
		if(firstStart){
			firstStart = false;
			menuScreen = new MenuScreen2();
			menuScreen.start();
			Display.getDisplay(this).setCurrent(menuScreen);
		} else{		
			switch(state){
			case 1:
				Game.startOrResume();
				break;
			case 2:
				BitmapTextMidlet.startOrResume();
				break;
			case 3:
				BitmapTextMidletAlt.startOrResume();
				break;
			}
		}	 
	}

}
