import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet a phone starts: it hands the Game its Display and shows the start screen.
public final class ShooterMIDlet extends MIDlet {

	private Game game;

	protected void startApp() {
		if (game == null) {
			game = new Game(this, Display.getDisplay(this));
			game.showMenu();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
