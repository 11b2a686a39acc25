/*
 * Draws every screen of the game on a full-screen canvas and turns key events into a shared
 * boolean array, keyStates. When showingText is set, paint draws either a scene (spriteImages
 * non-null: a centred 168x64 picture, an optional overlay and wrapped text) or the tile map with
 * an optional 16-pixel HUD strip, both inside a letterbox whose width follows fadeLevel. When
 * showingText is clear, it draws the menu chosen by screenState. After drawing, paint starts or
 * stops the game's music player from the same flags, while showNotify and hideNotify toggle
 * game.quit. drawNumber and drawMeter draw through gfx and set fadeActive, which the next paint
 * reads before blitting hudImage.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas {
	/**
	 * Static, so every instance shares it; the constructor sets it to the screen width divided by
	 * 8, e.g. 128 px gives 16.
	 */
	public static int tileCols;// dim in colonne x tile 8x8
	public static int tileRows;// dim in righe x tile 8x8
	/**
	 * 0 draws the language list, 1 the two-entry soft-key menu, and 2 the loading and presentation
	 * screens; paint reads it only when showingText is false.
	 */
	public byte screenState = 0;

	private JurassicApp game;
	private TileMap renderer;
	/**
	 * When non-null, the showingText branch draws a scene instead of the tile map, and paint keeps
	 * the music stopped; spriteX and spriteY must be at least as long.
	 */
	public Image[] spriteImages;// list of sprites image to paint

	/**
	 * Subtracted from the scene origin, so a positive offset moves the sprite left or up.
	 */
	public int[] spriteX;// list of x offsets of the sprites
	public int[] spriteY;// list of y offsets of the sprites
	/**
	 * Its byte length picks the layout: over 60 bytes gives four lines, over 45 three, over 25
	 * two, otherwise one.
	 */
	public byte[] textBytes;// text message to show
	/**
	 * While true, keyReleased ignores releases, so a held slot stays set until unlocked or until
	 * hideNotify clears all keys.
	 */
	public boolean keysLocked;
	/**
	 * Read only on screenState 2: up to 93 shows the loading bar, 94 to 186 the background image,
	 * and above 186 the title image.
	 */
	public int progress;
	public Image hudImage;
	public boolean showHud;
	/**
	 * Slots 0 to 12 take game-action codes, 13 and 14 the soft keys, and 15 to 17 the digits 1, 3
	 * and 7.
	 */
	public boolean[] keyStates;

	/**
	 * Letterbox width: each side bar is tileCols * fadeLevel / 2 px, so 8 covers the whole width
	 * and 0 shows none.
	 */
	public byte fadeLevel;
	/**
	 * Recomputed at the end of each paint and forced true by drawNumber and drawMeter; paint draws
	 * hudImage only while it is true.
	 */
	public boolean fadeActive;
	public boolean showingText;
	public boolean showingDialog;
	/**
	 * Target of drawNumber and drawMeter; it must be set before either is called.
	 */
	public Graphics gfx;

	public GameCanvas(JurassicApp game, TileMap renderer) {
		
		this.tileCols = (getWidth() >> 3);
		this.tileRows = (getHeight() >> 3);
		
		this.game = game;
		this.renderer = renderer;


		// 18 key states; 13: left soft key (-6), 14: right soft key (-7)
		this.keyStates = new boolean[18]; 
		// Starting at 8 makes the two bars meet in the middle, so the first gameplay or scene
		// frame is fully black.
		this.fadeLevel = 8;
		this.progress = 0;
	}

	protected void showNotify() {
		// Clearing quit lets the music branch at the end of paint start the player again.
		game.quit = false;
	}

	/** quando il canvas viene nascosto mette in pausa il gioco stoppando musica e sfx */
	protected void hideNotify() {
		// Set first, so the music branch in paint also keeps the player stopped until showNotify
		// clears quit.
		game.quit = true;
		// azzera lo stato dei tasti
		for (int i = 0; i < this.keyStates.length; i++)
			this.keyStates[i] = false;

		// Players are stopped only when musicOff is 0. Any failure while stopping is ignored.
		if (game.musicOff == 0 && game.quit) {
			try {
				// ferma il player della musica
				game.musicPlayer.stop();
				// ferma il player sfx corrente
				game.sfxPlayers[game.currentSfx].stop();
			} catch (Exception e) {
			}
		}
	}

	public void paint(Graphics g) {
		// Any RuntimeException abandons the rest of the frame without reporting it, which also
		// skips the music update and the fadeActive refresh.
		try {
			if (this.showingText) {
				int margin = 0;

				if (this.fadeLevel > 0) {
				// Central Letterbox
					margin = (tileCols * this.fadeLevel) >> 1;
					g.setColor(0); // black
					g.fillRect(0, 0, margin, tileRows * 8);
					g.fillRect(0 + (tileCols * 8) - margin, 0, margin, tileRows * 8);
				}
				
				if (spriteImages != null) {
					// scene
					int sx = 0 + (((tileCols * 8) - 168) >> 1);
					int sy = 0 + (((tileRows * 8) - 64) >> 1);

					// clip al letterbox
					g.setClip(0 + margin, 0, tileCols * 8 - (margin * 2), tileRows * 8);

					// background
					g.setColor(0); // black
					g.fillRect(0, 0, tileCols * 8, tileRows * 8);

					// testo in basso a destra
					g.setColor(0xFFFFFF); // white
					// The caption is drawn before clipRect narrows the clip to the scene box, so
					// it can sit outside the picture.
					g.drawString(game.decodeText(game.screenData[13][29]), (tileCols * 8) - 8, (tileRows * 8) - 4, Graphics.BOTTOM | Graphics.RIGHT);

					// clip alla scena
					g.clipRect(sx, sy, 168, 64);
					// sprites

					for (int i = 0; i < spriteImages.length; i++) {
						// clipRect intersects with the letterbox clip, so sprites show only where
						// the scene box and the open area overlap.
						g.drawImage(spriteImages[i], sx - spriteX[i], sy - spriteY[i], Graphics.LEFT | Graphics.TOP);
					}

					// overlay
					if (renderer.overlayColor != 0) {
						// Corners run clockwise from the top-left of the scene box, matching its
						// 168x64 size.
						int[] x = new int[4];
						int[] y = new int[4];
						x[0] = sx;
						y[0] = sy;
						x[1] = sx + 168;
						y[1] = sy;
						x[2] = sx + 168;
						y[2] = sy + 64;
						x[3] = sx;
						y[3] = sy + 64;

						DirectGraphics dg = DirectUtils.getDirectGraphics(g);
						// overlayColor is used as the ARGB colour over the whole scene, and 0 skips
						// it.
						dg.fillPolygon(x, 0, y, 0, 4, renderer.overlayColor);
					}
					// clip
					g.setClip(0, 0, getWidth(), getHeight());

					// "Testo"
					if (this.textBytes != null) {
						// 4 righe
						if (this.textBytes.length > 60) {
							// Each line ends at the last space inside a fixed window (0-21, 21-40,
							// 40-60 bytes) and the next starts one past it; the index from the
							// decoded string is reused as a byte offset. Lines are drawn at x
							// equal to half their decoded length in characters and 15 px apart.
							int len0 = game.decodeText(game.slice(this.textBytes, 0,
									game.decodeText(game.slice(this.textBytes, 0, 21)).lastIndexOf(' '))).length();
							g.drawString(game.decodeText(game.slice(this.textBytes, 0,
									game.decodeText(game.slice(this.textBytes, 0, 21)).lastIndexOf(' '))), len0 / 2, 0, Graphics.TOP | Graphics.LEFT);
							int len1 = game.decodeText(game.slice(this.textBytes,
									game.decodeText(game.slice(this.textBytes, 0, 21)).lastIndexOf(' ') + 1,
									21 + game.decodeText(game.slice(this.textBytes, 21, 40)).lastIndexOf(' '))).length();
							g.drawString(game.decodeText(game.slice(this.textBytes,
									game.decodeText(game.slice(this.textBytes, 0, 21)).lastIndexOf(' ') + 1,
									21 + game.decodeText(game.slice(this.textBytes, 21, 40)).lastIndexOf(' '))), len1 / 2, 15, Graphics.TOP | Graphics.LEFT);
							int len2 = game.decodeText(game.slice(this.textBytes,
									21 + game.decodeText(game.slice(this.textBytes, 21, 40)).lastIndexOf(' ') + 1,
									40 + game.decodeText(game.slice(this.textBytes, 40, 60)).lastIndexOf(' '))).length();
							g.drawString(game.decodeText(game.slice(this.textBytes,
									21 + game.decodeText(game.slice(this.textBytes, 21, 40)).lastIndexOf(' ') + 1,
									40 + game.decodeText(game.slice(this.textBytes, 40, 60)).lastIndexOf(' '))), len2 / 2, 30, Graphics.TOP | Graphics.LEFT);
							int len3 = game.decodeText(game.slice(this.textBytes,
									40 + game.decodeText(game.slice(this.textBytes, 40, 60)).lastIndexOf(' ') + 1,
									this.textBytes.length)).length();
							g.drawString(game.decodeText(game.slice(this.textBytes,
									40 + game.decodeText(game.slice(this.textBytes, 40, 60)).lastIndexOf(' ') + 1,
									this.textBytes.length)), len3 / 2, 45, Graphics.TOP | Graphics.LEFT);
		
						// 3 righe	
						} else if(this.textBytes.length > 45) {
								// Same splitting with only the first two windows; the remainder
								// from the second space to the end forms line three, and line two
								// is shifted 2 px further left.
								int len0 = game.decodeText(game.slice(this.textBytes, 0,
										game.decodeText(game.slice(this.textBytes, 0, 21)).lastIndexOf(' '))).length();
								g.drawString(game.decodeText(game.slice(this.textBytes, 0,
										game.decodeText(game.slice(this.textBytes, 0, 21)).lastIndexOf(' '))), len0 / 2, 0, Graphics.TOP | Graphics.LEFT);
								int len1 = game.decodeText(game.slice(this.textBytes,
										game.decodeText(game.slice(this.textBytes, 0, 21)).lastIndexOf(' ') + 1,
										21 + game.decodeText(game.slice(this.textBytes, 21, 40)).lastIndexOf(' '))).length();
								g.drawString(game.decodeText(game.slice(this.textBytes,
										game.decodeText(game.slice(this.textBytes, 0, 21)).lastIndexOf(' ') + 1,
										21 + game.decodeText(game.slice(this.textBytes, 21, 40)).lastIndexOf(' '))), len1 / 2 - 2, 15, Graphics.TOP | Graphics.LEFT);
								int len2 = game.decodeText(game.slice(this.textBytes,
										21 + game.decodeText(game.slice(this.textBytes, 21, 40)).lastIndexOf(' ') + 1,
										this.textBytes.length)).length();
								g.drawString(game.decodeText(game.slice(this.textBytes,
										21 + game.decodeText(game.slice(this.textBytes, 21, 40)).lastIndexOf(' ') + 1,
										this.textBytes.length)), len2 / 2, 30, Graphics.TOP | Graphics.LEFT);
								
							// 2 righe
							} else if(this.textBytes.length > 25) {
								// Two lines split at the last space in the first 25 bytes; text of
								// 25 bytes or fewer is drawn whole at the top-left.
								int len0 = game.decodeText(game.slice(this.textBytes, 0,
										game.decodeText(game.slice(this.textBytes, 0, 25)).lastIndexOf(' '))).length();
								g.drawString(game.decodeText(game.slice(this.textBytes, 0,
										game.decodeText(game.slice(this.textBytes, 0, 25)).lastIndexOf(' '))), len0 / 2, 0, Graphics.TOP | Graphics.LEFT);
								int len1 = game.decodeText(game.slice(this.textBytes,
										game.decodeText(game.slice(this.textBytes, 0, 25)).lastIndexOf(' ') + 1,
										this.textBytes.length)).length();
								g.drawString(game.decodeText(game.slice(this.textBytes,
										game.decodeText(game.slice(this.textBytes, 0, 25)).lastIndexOf(' ') + 1,
										this.textBytes.length)), len1 / 2, 15, Graphics.TOP | Graphics.LEFT);
								
								// una riga
							} else	g.drawString(game.decodeText(this.textBytes), 0, 0, Graphics.TOP | Graphics.LEFT);
						}

					

				} else {
					// gameplay
					
					// clip al letterbox e al rettangolo gioco
					g.setClip(0 + margin, 0, (tileCols * 8) - (margin * 2), (tileRows * 8) - (this.showHud ? 16 : 0));

						// The clip set just above confines the map to the open letterbox area and,
						// when showHud is set, leaves the bottom 16 px free for the HUD.
						renderer.paint(g, 0, 0);

					// HUD se necessario
					if (this.showHud && this.fadeActive) {
						// The HUD strip is the bottom 16 px of the screen, narrowed by the same
						// letterbox margin.
						g.setClip(0 + margin, 0 + (tileRows * 8) - 16, (tileCols * 8) - (margin * 2), 16);
						g.drawImage(this.hudImage, 0, 0 + (tileRows * 8) - 16, Graphics.LEFT | Graphics.TOP);
					}
				}
			} else {// if !this.showingText
				// selezione lingua
				if (screenState == 0) {
					// Each language name is bottom-aligned at the next eighth of the height; on a
					// 128 px tall screen English ends at y 12 and Nederlands at y 92.
					g.setColor(0x000000);
					g.fillRect(0, 0, tileCols * 8, tileRows * 8);

					// language is the highlighted index 0-5, drawn in red. Entry n sits at
					// n/8 of the height.
					if (game.language == 0)
						g.setColor(0xFF0000);
					else
						g.setColor(0xFFFFFF);

					g.drawString("English", 0 + tileCols * 4, 0 + tileRows * 1 - 4, Graphics.HCENTER | Graphics.BOTTOM);
					if (game.language == 1)
						g.setColor(0xFF0000);
					else
						g.setColor(0xFFFFFF);

					g.drawString("Fran\u00e7ais", 0 + tileCols * 4, 0 + tileRows * 2 - 4, Graphics.HCENTER | Graphics.BOTTOM);
					if (game.language == 2)
						g.setColor(0xFF0000);
					else
						g.setColor(0xFFFFFF);

					g.drawString("Italiano", 0 + tileCols * 4, 0 + tileRows * 3 - 4, Graphics.HCENTER | Graphics.BOTTOM);
					if (game.language == 3)
						g.setColor(0xFF0000);
					else
						g.setColor(0xFFFFFF);

					g.drawString("Deutsch", 0 + tileCols * 4, 0 + tileRows * 4 - 4, Graphics.HCENTER | Graphics.BOTTOM);
					if (game.language == 4)
						g.setColor(0xFF0000);
					else
						g.setColor(0xFFFFFF);

					g.drawString("Espa\u00f1ol", 0 + tileCols * 4, 0 + tileRows * 5 - 4, Graphics.HCENTER | Graphics.BOTTOM);
					if (game.language == 5)
						g.setColor(0xFF0000);
					else
						g.setColor(0xFFFFFF);

					g.drawString("Nederlands", 0 + tileCols * 4, 0 + tileRows * 6 - 4, Graphics.HCENTER | Graphics.BOTTOM);

					g.setColor(0xFFFFFF);
					// Soft-key label centred at one eighth of the width, bottom row.
					g.drawString("Ok", 0 + tileCols * 1, 0 + tileRows * 8 - 4, Graphics.HCENTER | Graphics.BOTTOM);

					// menu a due voci con softkey
				}else if (screenState == 1) {
					// Two centred entries at the fourth and fifth eighths of the height, with
					// soft-key labels at one eighth and seven eighths of the width.
					g.setColor(0x000000); // black
					g.fillRect(0, 0, tileCols * 8, tileRows * 8);

					g.setColor(0xFFFFFF); // white
					g.drawString(game.decodeText(game.screenData[13][36]), 0 + tileCols * 4, 0 + tileRows * 4 - 4, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(game.decodeText(game.screenData[13][37]), 0 + tileCols * 4, 0 + tileRows * 5 - 4, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(game.decodeText(game.screenData[13][11]), 0 + tileCols * 1, 0 + tileRows * 8 - 4, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(game.decodeText(game.screenData[13][12]), 0 + tileCols * 7, 0 + tileRows * 8 - 4, Graphics.HCENTER | Graphics.BOTTOM);

					// caricamento e presentazione
				} else if (screenState == 2) {
					// The three progress ranges select logo with bar, background image, then title
					// image.
					if ( progress <= 93) {
						g.setColor(0x000000); // black
						g.fillRect(0, 0, tileCols * 8, tileRows * 8);
						g.drawImage(this.game.logoImage, ((tileCols << 3) >> 1), 20, Graphics.HCENTER | Graphics.TOP);

						g.setColor(0xFFFFFF); // white
						if (game.screenData != null && game.screenData[13] != null
									&& game.screenData[13][26] != null) {
							if (game.language == 1) {
							 // French: split over two lines
						g.drawString(game.decodeText(game.screenData[13][26]).substring(0,(game.decodeText(
							game.screenData[13][26]).length() - 9)), 0 + tileCols
						* 4, 0 + tileRows * 6 + 5 - 15, Graphics.HCENTER | Graphics.BOTTOM);
								g.drawString(
										game.decodeText(game.screenData[13][26]).substring((game.decodeText(
												game.screenData[13][26])).length() - 9,(game
												.decodeText(game.screenData[13][26])).length()),
										0 + tileCols * 4, 0 + tileRows * 6 + 5, Graphics.HCENTER | Graphics.BOTTOM);
							} else
								g.drawString(game.decodeText(game.screenData[13][26]), 0 + tileCols * 4, 0
										+ tileRows * 6 + 5 - 10, Graphics.HCENTER | Graphics.BOTTOM);
						}
						// Progress bar
						g.drawRect(14,0 + tileRows * 6 + 9, (tileCols * 8) - 29, 11);

						g.setColor(0xFF0000);
						// On a 128 px wide screen at progress 93, pWidth is 96 * 93 / 280 = 31, so
						// the fill is 93 px wide and ends inside the 99 px outline.
						int pWidth = ((tileCols * 8) - 32) * progress / 280; // progress
						g.fillRect(16, 0 + tileRows * 6 + 11, pWidth * 3, 8);

					} else if (progress > 93 && progress <= 186) {
						// White background behind the image here, unlike the black used for the
						// logo and title.
						g.setColor(0xFFFFFF); // white
						g.fillRect(0, 0, tileCols * 8, tileRows * 8);
						g.drawImage(this.game.backgroundImage, ((tileCols << 3) >> 1), 40, Graphics.HCENTER
								| Graphics.TOP);

					} else { 
						g.setColor(0x000000);
						g.fillRect(0, 0, tileCols * 8, tileRows * 8);
						g.drawImage(this.game.titleImage, ((tileCols << 3) >> 1), 40, Graphics.HCENTER | Graphics.TOP);
					}
				}
			}

			// avvia o ferma la musica secondo lo stato corrente
			if (game.musicOff == 0 && screenState == 2
					&& game.musicPlayer.getState() != Player.CLOSED && !this.showHud
					&& this.spriteImages == null && !game.quit) {
				try {
					// Starts the player only on screenState 2 with no scene, no HUD, music
					// enabled, not quit and the player not closed.
					game.musicPlayer.start();
				} catch (Exception e) {
				}
			} else if (game.musicOff == 1 || game.menuState != 0 || this.spriteImages != null
					|| this.showHud || game.quit) {
				try {
					// Stops the player when music is off, a menu is open, a scene or HUD is shown,
					// or the game is quit; if neither condition holds the player is left as it is.
					game.musicPlayer.stop();
				} catch (Exception e) {
				}
			}

			// Read by the next paint: the HUD is drawn only if the previous frame had fadeLevel
			// above 0 or a HUD draw set it since.
			this.fadeActive = this.fadeLevel > 0;
		} catch (RuntimeException e) {
		}
	}

	
	/**
	 * Maps a key code to one keyStates slot, trying fixed digit and soft-key codes first and
	 * falling back to getGameAction.
	 */
	private void setKeyState(int keyCode, boolean pressed) {
		// tasti numerici direzionali
		switch (keyCode) {
		// The keypad digits use the MIDP game-action numbers (LEFT 2, UP 1, RIGHT 5, DOWN 6, FIRE
		// 8), so they set the same slots as the arrow keys.
		case '4':
			keyStates[2] = pressed;
			return;

		case '6':
			keyStates[5] = pressed;
			return;

		case '2':
			keyStates[1] = pressed;
			return;

		case '8':
			keyStates[6] = pressed;
			return;

		
		 // altri tasti numerici
		 case '1':
		 // Digits 1, 3 and 7 and the soft keys use slots 13 to 17, which the game-action path
		 // below can never write.
		 keyStates[15] = pressed;
		 return;
		 case '3':
		 keyStates[16] = pressed;
		 return;
		 case '5':
		 keyStates[8] = pressed;
		 return;
		 case '7':
		 keyStates[17] = pressed;
		 return;
		 // gestione tasti softkey
		 case -6:
		 keyStates[13] = pressed;
		 return;
		 case -7:
		 keyStates[14] = pressed;
		 return;
		
		 case '*':
		 // Star and hash are consumed here so they never reach getGameAction.
		 case '#':
		 return;
		 }

		// altri tasti tramite game action
		try {
			int gameAction = getGameAction(keyCode);
			// Codes with no game action give 0 and set slot 0; values of 13 and up are dropped,
			// and an invalid key code's exception is caught and ignored.
			if (gameAction < 13)
				keyStates[gameAction] = pressed;
		} catch (Exception e) {
		}
	}

	protected void keyPressed(int keyCode) {
		this.setKeyState(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		if (!this.keysLocked)
			this.setKeyState(keyCode, false);
	}

	// Draw a three-digit number in the HUD using frames 132 - 142
	public void drawNumber(int num) {
		// Clip to the top 16 rows across the full width, the height of the HUD strip.
		gfx.setClip(0, 0, tileCols << 3, 16);

		// Digits go right to left at x 102, 97 and 92; for 57 the frames are 139, 137 and 132, and
		// values above 999 show only their last three digits.
		for (int i, u, x = 102; x >= 92; x -= 5) {
			u = num % 10;
			// A remainder of -1 selects frame 142 and leaves num unchanged, so an input of -1
			// draws frame 142 in all three places.
			if (u == -1)
				u = 10;
			else
				num /= 10; // next digit
			i = 132 + u;
			// Frame images are built on first use and kept in the renderer's table.
			if (renderer.frameImages[0][i] == null)
				renderer.buildFrameImage(i, 0);
			gfx.drawImage(renderer.frameImages[0][i], x, 6, Graphics.LEFT | Graphics.TOP);
		}

		// Makes the next paint blit hudImage even when fadeLevel is 0.
		this.fadeActive = true;
	}

	// Draw the meter using frames 143 & 144
	public void drawMeter(int val) {
		gfx.setClip(0, 0, tileCols << 3, 16);

		// Ten cells 3 px apart from x 37; val 4 draws frame 143 in cells 0 to 3 and frame 144 in
		// the other six, so val 0 or less shows all frame 144 and 10 or more all frame 143.
		for (int i = 0; i < 10; i++) {
			if (renderer.frameImages[0][143 + (i < val ? 0 : 1)] == null)
				renderer.buildFrameImage(143 + (i < val ? 0 : 1), 0);
			gfx.drawImage(renderer.frameImages[0][143 + (i < val ? 0 : 1)], 37 + i * 3, 5,
					Graphics.LEFT | Graphics.TOP);
		}

		// Same as drawNumber: forces the next paint to draw the HUD image.
		this.fadeActive = true;
	}

}
