/*
 * Drives the game's front-end screens as one state machine: the title intro, main menu, text
 * pages, settings, loading screen, level map, shop and intro movie, plus the in-game state, which
 * hands all work to GameAssets. requestState either queues a state directly or, for the map, the
 * shop, and the menu when leaving them, routes it through loading state 9. State 9's paint calls
 * prepareScene in steps and then queues the real target. processTransition applies the queued id:
 * it releases what the old state held, builds what the new one needs, and brackets this with the
 * input handler's onLeave and onEnter. paint runs once per frame and both draws and reads
 * Device.pressedKey for the current state, so input and rendering share frameCounter, sceneFrame
 * and the selection fields. Static music helpers keep one MidiPlayer and skip restarting a track
 * that is already looping.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements GameCanvasListener. It passes itself to InputHandler, GameAssets and every
 * AnimationPlayer it creates, and getLayer hands out the shared archives by index.
 */
public final class GoldMinerScreen implements GameCanvasListener {

   /**
    * Gets onLeave before the old state's resources are released, onEnter after the new state's are
    * built, and update at the end of every paint.
    */
   private InputHandler inputHandler;
   public GameAssets assets;
   /**
    * Archive with three entries, created when enterScene gets an id from 10 to 19. Entry 2 feeds
    * the BigMapRenderer, and the text pages read entry 0 (state 15) or entry 1 (state 3).
    */
   private static Archive rawAssets;
   /**
    * State id that paint switches on. In this file only processTransition moves a queued id into
    * it.
    */
   public static int currentState;
   /**
    * Next state to apply, or -1 when nothing is queued. queueState writes it, so a second request
    * made before processTransition runs replaces the first.
    */
   private static int queuedState = -1;
   /**
    * State that was current before the last transition. The back key on the settings and text
    * pages returns to it.
    */
   public static int previousState = -1;
   /**
    * Shared per-frame counter, reset to 0 on each transition. Most blink and step timings test it
    * with a modulo. The title wraps it to 0..7, while the other states let it grow.
    */
   public static int frameCounter;
   public static int subFrame;
   /**
    * Track name kept by rememberMusic for restartMusic.
    */
   private static String savedMusic = "";
   private static MidiPlayer musicPlayer;
   /**
    * Name of the looping track, or "" when none is playing. playMidi skips a request for the same
    * name, so music carries on across screens that ask for it again.
    */
   private static String currentMusic = "";
   /**
    * When false, processTransition swaps the ids but skips the release and setup code once, then
    * sets the flag back to true. queueState always sets it to true.
    */
   private static boolean stateReady = true;
   private AnimationPlayer menuData;
   public static Archive mainMenuSprite;
   /**
    * Frame cursor for the menu animation. On the title it runs 0..51 and holds at 25 for the
    * shake. Both title and menu then keep it cycling between 50 and 51.
    */
   private int sceneFrame = 0;
   /**
    * Counts even frames of the shake phase. Once it passes 12, sceneFrame moves on.
    */
   private int shakeTimer = 0;
   /**
    * Swings between -40 and 40 in steps of shakeSpeed while sceneFrame is 25. Its value is passed
    * when fetching the shaking image.
    */
   private int shakeOffset = 0;
   private int shakeSpeed = -20;
   /**
    * Logo top y, starting at the bottom edge (360). It rises 24 px per step until it is at or
    * below 246, then 48 px per step once the title is dismissed.
    */
   private int scrollY = 360;
   /**
    * Top y of the three menu items, also starting off-screen at 360. After the title shows, it
    * rises 24 px per step and stops at 240.
    */
   private int menuScrollY = 360;
   private int scrollStep = 24;
   /**
    * Set by the first key pressed after the intro reaches frame 50. It starts the item slide-in
    * and the logo's exit.
    */
   private boolean showTitle = false;
   /**
    * helpSprite image indices for the sound row and the reset row of the settings page.
    */
   private static final int[] settingIcons = new int[]{3, 2};
   /**
    * Selected settings row: 0 toggles sound and 1 asks to reset progress.
    */
   private int settingIndex;
   private TextPager helpText;
   private Archive helpSprite;
   /**
    * Line count rounded up to pages of ten; for example, 23 lines give 3.
    */
   private int pageCount;
   /**
    * Index of the first of the ten lines shown on a text page.
    */
   private int pageStart;
   /**
    * Line count of the laid-out text, plus one when it exceeds ten lines.
    */
   private int pageTotal;
   /**
    * Menu item 0..5. It chooses which sprites are shown and, through the packed id table, which
    * action runs.
    */
   private int menuSelection;
   private String statusText = "";
   /**
    * Window start that is added to menuSelection to index the packed id table.
    */
   private int menuTop = 0;
   /**
    * Gates menu input and drawing. It is cleared on entering or leaving the menu and set again at
    * the top of each menu frame.
    */
   private boolean menuActive = true;
   /**
    * Center sprite of the menu, picked by menuSelection % 3, so the images repeat every three
    * items.
    */
   private static final int[] centerSprites = new int[]{41, 44, 46};
   /**
    * Sprites above and below the center item, picked by (menuSelection + 1) % 3 and (menuSelection
    * + 2) % 3.
    */
   private static final int[] sideSprites = new int[]{45, 43, 42};
   /**
    * Pixel nudge set to 4 on a move and cut by 2 per frame. It gives a short bounce to the side
    * items and to the arrows.
    */
   private int sideOffset = 0;
   private int upArrowOffset = 0;
   private int downArrowOffset = 0;
   /**
    * True while the exit confirmation dialog is open, so its answer is read as exit or stay.
    */
   private boolean exitPending = false;
   /**
    * Shared horizontal wobble for the arrow pair. slideX moves by slideStep on each draw, and the
    * step flips once slideX goes above 3 or below 0. From 0 it runs 1, 2, 3, 4, 3, 2, 1, 0, -1, 0,
    * and so on.
    */
   private static int slideX = 0;
   private static int slideStep = 1;
   /**
    * Set by returnToMap when a level was unlocked. While it is set, the selected level icon is
    * dimmed, the unlock effect plays on it, and map input is ignored.
    */
   private boolean unlockPending = false;
   /**
    * Asks for the effect frames over the selected scene icon. It is cleared at the end of every
    * map frame.
    */
   private boolean effectPending = false;
   private AnimationPlayer effectData;
   /**
    * Frame within the four-frame unlock effect (effects frames 100..103). Reaching 4 clears
    * unlockPending.
    */
   private int effectFrame = 0;
   /**
    * Counts steps of the scene-icon effect. At 4 it clears effectPending.
    */
   private int effectCount = 0;
   /**
    * zbigmapdata animation that the map, shop, settings and text pages draw as their background.
    */
   private AnimationPlayer bigMapData;
   /**
    * True while choosing one of five scenes on the map, false while choosing one of ten levels in
    * the chosen scene.
    */
   private boolean inSelectMode = true;
   /**
    * Map cursor. The level id is selectedRow * 10 + selectedCol, so level 23 is scene 2, column 3.
    * It is static, so it survives between visits.
    */
   private static int selectedRow = 0;
   private static int selectedCol = 0;
   /**
    * First level column shown. The map draws columns scrollOffset to scrollOffset + 9.
    */
   private int scrollOffset;
   /**
    * Set to 72 or -72 on a scene change, then moved 24 px per frame toward 0 by slideDir: 72, 48,
    * 24, 0.
    */
   private int slideOffset = 0;
   private int slideDir = 1;
   private int mapPhase = 1;
   private int mapStep = 0;
   private int mapTimer = 0;
   private int mapFrame = 0;
   /**
    * Bob offset of the selected scene icon. It grows by cursorSpeed, and the speed flips once the
    * offset's magnitude passes 3, so it spans -4..4.
    */
   private int cursorOffset = 0;
   private int cursorSpeed = 1;
   /**
    * For each scene, the first zbigmapdata frame of its looping animation and its number of
    * frames. Scene 2 loops frames 10..13.
    */
   private int[][] mapFrames = new int[][]{{5, 4}, {14, 1}, {10, 4}, {15, 1}, {16, 4}};
   /**
    * While the level popup plays, icon i is drawn only once popupFrame has reached frameCounts[i].
    * The drawing loop stops at the first icon that is still waiting.
    */
   private int[] frameCounts = new int[]{6, 13, 19, 26, 34};
   /**
    * Frame of the popup animation (zbigmapdata frames 21..29). It is reset when it reaches 9.
    */
   private int popupFrame = 0;
   private boolean popupActive = false;
   /**
    * Sparks drawn only for scene 3. They are rebuilt on each map load.
    */
   private ParticleSystem particles;
   /**
    * Shop cursor: row and column into shopLayout, shopPrices, shopNames and shopDescs. It is kept
    * between visits, so the shop reopens on the last item.
    */
   private int selCol = 0;
   private int selRow = 0;
   /**
    * Shop grid walked only by the loading step to request images ahead of time. -1 marks an empty
    * cell; row 0 holds book ids 7..11 and the other rows hold hook ids.
    */
   private final int[][] gridLayout = new int[][]{{8, 9, 7, 10, 11}, {0, 1, 2, 3}, {-1, 4, 5, 6}};
   /**
    * Maps a hook id to its image group in the hook archive. The icon is image iconOrder[id] * 6,
    * so hook 3 uses image 6.
    */
   public static final int[] iconOrder = new int[]{0, 2, 4, 1, 3, 6, 5};
   private String[][] descriptions = new String[][]{{"岩石鉴定书:使下一关抓到的岩石价值翻倍。", "金矿鉴定书:使下一关抓到的金矿价值翻倍。", "钻石鉴定书:使下一关抓到的钻石价值翻倍。", "彩魂鉴定书:使下一关抓到的彩魂价值翻倍。", "宝物鉴定书:使下一关抓到的场景宝物价值翻倍。"}, {"初始普通钩:初始配备的最普通钩子。", "激光瞄准钩:会有一条激光红线贯穿到底，并且钩子摆动速度加快", "穿山碎甲钩:可以击碎岩石并获得金币", "点石成金钩:将抓到的石头变为金矿"}, {"", "恭喜发财钩:抓到的东西可以兑换1.2倍金币", "疾风火影钩:钩子可以快速的伸出与拉回，无视物体的重量", "超级赛亚钩:拥有除穿山碎甲钩以外所有钩子的能力，最强大的钩子"}};
   /**
    * Description of the selected shop item, split into 360 px lines.
    */
   private String[] descLines = null;
   /**
    * Vertical offset of the description text inside its two-line clip. Negative values move it up.
    */
   private int descScroll;
   private CursorSprite hookPointer;
   private CursorSprite bookPointer;
   /**
    * Slide-in offset of the shop's lower panel. It is reset to 100 on each selection change and
    * cut by 20 per frame down to 0, so it settles in five frames.
    */
   private int descY = 100;
   private int goldSpent = 0;
   /**
    * Shop grid as drawn: row 0 holds book ids 7..11 followed by hook 6, and row 1 holds hooks
    * 0..5. shopPrices, shopNames and shopDescs share these positions, and a book's column is its
    * index into Achievements.booksOwned.
    */
   private final int[][] shopLayout = new int[][]{{8, 9, 7, 10, 11, 6}, {0, 1, 2, 3, 4, 5}};
   /**
    * Prices by shop position. Only book entries are drawn or charged, and -1 marks a slot without
    * a price.
    */
   private final int[][] shopPrices = new int[][]{{10, 30, 50, 70, 100, -1}, {-1, 20, 30, 50, 80, 100}};
   private String[][] shopDescs = new String[][]{{"岩石鉴定书:使下一关抓到的岩石价值翻倍。", "金矿鉴定书:使下一关抓到的金矿价值翻倍。", "钻石鉴定书:使下一关抓到的钻石价值翻倍。", "彩魂鉴定书:使下一关抓到的彩魂价值翻倍。", "宝物鉴定书:使下一关抓到的场景宝物价值翻倍。", "超级赛亚钩:拥有除穿山碎甲钩以外所有钩子的能力，最强大的钩子"}, {"初始普通钩:初始配备的最普通钩子。", "激光瞄准钩:会有一条激光红线贯穿到底，并且钩子摆动速度加快", "穿山碎甲钩:可以击碎岩石并获得金币", "点石成金钩:将抓到的石头变为金矿", "恭喜发财钩:抓到的东西可以兑换1.2倍金币", "疾风火影钩:钩子可以快速的伸出与拉回，无视物体的重量"}};
   private String[][] shopNames = new String[][]{{"岩石鉴定书", "金矿鉴定书", "钻石鉴定书", "彩魂鉴定书", "宝物鉴定书", "超级赛亚钩"}, {"初始普通钩", "激光瞄准钩", "穿山碎甲钩", "点石成金钩", "恭喜发财钩", "疾风火影钩"}};
   /**
    * When set, the shop's start key resumes the level in progress instead of starting the selected
    * one.
    */
   private boolean resumePending = false;
   /**
    * State the loading screen switches to once it finishes. It also selects which prepareScene
    * branch runs.
    */
   private int pendingScene;
   /**
    * Loading progress. It is -1 on entry and grows by 5 per step, and is drawn capped at 100.
    * prepareScene runs on even values, and the target state is queued once it reaches 120.
    */
   private static int loadPercent = 0;
   private String loadingDots = "";
   /**
    * Colored loading picture. loadingMask is a gray copy built from the same PNG bytes.
    */
   private Image loadingImage;
   private Image loadingMask;
   /**
    * Lines of the current loading tip or movie caption.
    */
   private String[] loadingLines;
   public static BigMapRenderer bigMapRenderer;
   private Archive movieSprite;
   private AnimationPlayer movieData;
   /**
    * Current zmoviedata frame. The movie ends and goes to the map once it passes 107.
    */
   private int movieIndex = 0;
   /**
    * Opacity 0..100 of the black overlay over the movie. Captions and frame timing run only while
    * it is 0.
    */
   private int movieAlpha = 0;
   /**
    * Extra third-frame ticks for holding the current movie frame. It is set to 16 on frames 91,
    * 95, 99, 103 and 107.
    */
   private int movieDelay = 0;
   /**
    * Inner box left visible for movie frames from 87 on, in coordinates shifted 200 px right:
    * left, top, right and bottom edges.
    */
   private static final int[] cropEdges = new int[]{25, 96, 212, 223};
   /**
    * Fade or hold step of the movie. Each hold ends at a fixed frame, then a fade-in and a
    * fade-out lead to the next caption.
    */
   private int movieStep = 0;
   /**
    * Index into ItemData.movieTexts of the caption being shown.
    */
   private int movieLine = 0;
   public static int loadIndex = 0;
   public static PngImage[] palettes;
   private String purchaseText;
   private String infoText;
   private Image splashImage;
   private static byte pendingCode = 0;
   /**
    * Pager used only by the purchase screens.
    */
   private TextPager textPager;
   private boolean splashReady;

   static {
      palettes = new PngImage[]{new PngImage(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
            new PngImage(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
            new PngImage(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
            new PngImage(new int[]{10812, 4892}, new int[]{10812, 4892})};
      Device.font.stringWidth("正");
   }

   /**
    * currentState starts at -1, so none of paint's state branches run until the first queued state
    * is applied.
    */
   public GoldMinerScreen(Device device) {
      this.purchaseText = "想成为亿万富豪吗？那就快来体验全新的黄金矿工吧！获得《新黄金矿工》完整版，只须激活费用" + 12 + "元，一次激活终身使用（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！";
      this.infoText = "尊敬的用户，您即将购买：\n游戏名称：新黄金矿工\n服务提供商：示例软件\n资费说明：" + 12 + "元\n\n点击“确认”按钮确认购买。\n中国移动。";
      this.textPager = new TextPager();
      currentState = -1;
      this.inputHandler = new InputHandler(this);
   }

   /**
    * Only type 3 is mapped. subIndex 1..7 and 9 give the matching shared archive, and any other
    * subIndex (0, 8 or out of range) falls back to the catch-thing archive. Other types return
    * null, and the movie case returns null while no movie is loaded.
    */
   public final Archive getLayer(int typeIndex, int subIndex) {
      switch(typeIndex) {
      case 3:
         switch(subIndex) {
         case 1:
            return GameAssets.sceneArchive;
         case 2:
            return GameAssets.hookArchive;
         case 3:
            return GameAssets.interfaceArchive;
         case 4:
            return GameAssets.miscArchive;
         case 5:
            return GameAssets.bigMapArchive;
         case 6:
            return mainMenuSprite;
         case 7:
            return this.movieSprite;
         case 9:
            return GameAssets.effectArchive;
         default:
            return GameAssets.catchThingArchive;
         }
      default:
         return null;
      }
   }

   /**
    * Ids are grouped by tens: 0..9 share case 0, 10..19 case 1, and so on. Case 0 builds
    * GameAssets, starts the device layer and loads progress and the level table. It reads 32
    * record values from device storage only while recordTable is still null.
    */
   public final void enterScene(int stateId) {
      switch(stateId / 10) {
      case 0:
         this.assets = new GameAssets(this);
         Device.init();
         this.assets.init();
         GameProgress.loadProgress();
         LevelTable.init();
         if (GameAssets.recordTable == null) {
            GameAssets.recordTable = new int[32];

            for(int i = 0; i < 32; ++i) {
               GameAssets.recordTable[i] = Device.readInt(14225, i);
            }

            return;
         }
         break;
      case 1:
         rawAssets = new Archive("raw", 3, 3);
         rawAssets.load();
         bigMapRenderer = new BigMapRenderer(rawAssets.getData(2), this);
         rawAssets.load();
         return;
      case 2:
         return;
      case 3:
         ScreenEffects.init();
         DialogBox.init();
         return;
      case 4:
         // Cases 4 to 6 each open one shared archive with its fixed entry count. processTransition
         // and prepareScene later fetch and release images from these archives.
         GameAssets.miscArchive = new Archive("misc", 138, 138);
         GameAssets.miscArchive.load();
         return;
      case 5:
         GameAssets.catchThingArchive = new Archive("catchthing", 96, 96);
         GameAssets.catchThingArchive.load();
         return;
      case 6:
         GameAssets.bigMapArchive = new Archive("zbigmap", 84, 84);
         GameAssets.bigMapArchive.load();
         return;
      case 9:
         CursorSprite.loadData(ItemData.cursorFrames, ItemData.cursorTimings);
         break;
      default:
         break;
      }

   }

   /**
    * Does nothing when sound is off, when the name is null or empty, or when the same track is
    * already looping. Otherwise it stops the old player and loops the new one. currentMusic is set
    * only after prepare and playLoop return, so a failed start leaves it "" and the next request
    * tries again.
    */
   public static void playMidi(String song) {
      if (Device.soundVolume != 0) {
         if (song == null || song.equals("")) {
            return;
         }

         if (currentMusic.equals(song)) {
            return;
         }

         stopMusic();

         try {
            musicPlayer = new MidiPlayer(song);
            musicPlayer.prepare();
            MidiPlayer.playLoop();
            currentMusic = song;
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Plays a track once. currentMusic stays "" after stopMusic, so a later playMidi of any name,
    * even the same one, starts it again.
    */
   public static void playMidiOnce(String song) {
      if (Device.soundVolume != 0) {
         stopMusic();

         try {
            musicPlayer = new MidiPlayer(song);
            musicPlayer.prepare();
            MidiPlayer.playOnce();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * With sound off this returns at once and leaves currentMusic unchanged. Otherwise it drops the
    * player's source and stream, then stops, deallocates and closes the shared static player. Any
    * exception is printed or swallowed, and musicPlayer and currentMusic are cleared either way.
    */
   public static void stopMusic() {
      if (Device.soundVolume != 0) {
         if (musicPlayer != null) {
            try {
               try {
                  musicPlayer.source = null;
                  musicPlayer.stream = null;
                  if (MidiPlayer.player != null) {
                     MidiPlayer.player.stop();
                     MidiPlayer.player.deallocate();
                     MidiPlayer.player.close();
                     MidiPlayer.player = null;
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } catch (Exception e) {
            }

            musicPlayer = null;
         }

         currentMusic = "";
      }
   }

   /**
    * If savedMusic is "" or is already playing, playMidi does nothing.
    */
   public static void restartMusic() {
      playMidi(savedMusic);
   }

   /**
    * Saves the current track name for restartMusic and stops playback.
    */
   public final void rememberMusic() {
      // currentMusic must be read before stopMusic runs, because stopMusic resets it to "".
      savedMusic = currentMusic;
      stopMusic();
   }

   /**
    * Digit key codes 48..57 ('0'..'9') map to 0..9, '*' (42) maps to 10 and '#' (35) to 11. The
    * negative codes -7..-1 map to 12..18 as listed, and any other code gives -1.
    */
   public static int keyToDigit(int keyCode) {
      if (keyCode >= 48 && keyCode <= 57) {
         return keyCode - 48;
      } else {
         switch(keyCode) {
         case -7:
            return 13;
         case -6:
            return 12;
         case -5:
            return 14;
         case -4:
            return 16;
         case -3:
            return 15;
         case -2:
            return 18;
         case -1:
            return 17;
         case 35:
            return 11;
         case 42:
            return 10;
         default:
            return -1;
         }
      }
   }

   /**
    * Applies at most one queued state per call. The order is: clear keys, swap ids, reset counters
    * and touch areas, tell the input handler it is leaving, release what the old state held, build
    * what the new one needs, then call onEnter. With nothing queued it returns at once.
    */
   public final void processTransition() {
      if (queuedState < 0) {
         return;
      }

      // Clears the key that caused the change, so the new state does not act on it in its first
      // frame.
      Device.clearKeys();
      previousState = currentState;
      currentState = queuedState;
      queuedState = -1;
      if (!stateReady) {
         stateReady = true;
         return;
      }

      frameCounter = 0;
      subFrame = 0;
      // paint registers touch areas anew every frame, so the old screen's areas must be gone
      // before the new one draws.
      Device.clearTouchAreas();
      this.inputHandler.onLeave();
      switch(previousState) {
      // Leaving the title releases the images of the menu sprite and the three shared archives.
      // The menu and the loading steps fetch them again.
      case 0:
         Device.clearTouchAreas();
         mainMenuSprite.releaseImages();
         GameAssets.bigMapArchive.releaseImages();
         GameAssets.miscArchive.releaseImages();
         GameAssets.catchThingArchive.releaseImages();
         break;
      case 2:
         // Leaving the menu resets sceneFrame to 51. The sprite, archives and animation are freed
         // only when isTransitionState accepts the new state.
         this.menuActive = false;
         this.sceneFrame = 51;
         if (isTransitionState(currentState)) {
            mainMenuSprite.releaseImages();
            GameAssets.bigMapArchive.releaseImages();
            GameAssets.miscArchive.releaseImages();
            GameAssets.catchThingArchive.releaseImages();
            if (this.menuData != null) {
               this.menuData.release();
            }

            this.menuData = null;
         }
         break;
      case 3:
      // Text pages keep the title music when returning to the menu, which also asks for "title"
      // and so lets it play on. Any other target stops it. The help sprite and background
      // animation are then freed.
      case 15:
         if (currentState != 2) {
            stopMusic();
         }

         if (this.helpSprite != null) {
            this.helpSprite.close();
            this.helpSprite = null;
         }

         if (this.bigMapData != null) {
            this.bigMapData.release();
         }

         this.bigMapData = null;
         break;
      case 8:
         if (currentState != 2) {
            stopMusic();
         }

         if (this.helpSprite != null) {
            this.helpSprite.close();
            this.helpSprite = null;
         }

         if (this.bigMapData != null) {
            this.bigMapData.release();
         }

         this.bigMapData = null;
         break;
      case 9:
         // Drops the tip strings and both loading images. loadingLines is rebuilt on the next
         // loading entry.
         if (this.loadingLines != null) {
            for(int i = 0; i < this.loadingLines.length; ++i) {
               this.loadingLines[i] = null;
            }
         }

         this.loadingLines = null;
         this.loadingMask = null;
         this.loadingImage = null;
         this.loadingDots = null;
         break;
      case 13:
         // Leaving the map frees the scene images, the particles, the map animation and the movie
         // sprite that the map's loading step opened.
         GameAssets.bigMapArchive.releaseImages();
         if (this.particles != null) {
            this.particles.release();
         }

         if (this.bigMapData != null) {
            this.bigMapData.release();
         }

         this.bigMapData = null;
         if (this.movieSprite != null) {
            this.movieSprite.releaseImages();
         }

         this.movieSprite = null;
         break;
      // resumePending lasts for one shop visit only.
      case 14:
         this.resumePending = false;
         GameAssets.interfaceArchive.releaseImages();
         GameAssets.miscArchive.releaseImages();
         GameAssets.hookArchive.releaseImages();
         if (this.bigMapData != null) {
            this.bigMapData.release();
         }

         this.bigMapData = null;
         break;
      case 16:
         // Leaving the movie frees its animation and its sprite.
         if (this.movieData != null) {
            this.movieData.release();
         }

         this.movieData = null;
         if (this.movieSprite != null) {
            this.movieSprite.releaseImages();
         }

         this.movieSprite = null;
         break;
      default:
         break;
      }

      if (currentState == 125) {
         switch(currentState) {
         case 2:
            this.splashReady = false;
            this.splashImage = null;
            break;
         case 120:
            if (PurchaseInfo.enabled) {
               if (((PurchaseInfo)null).activated) {
                  Device.writeByte((byte)1, 14209);
                  Device.saveSettings();
               } else {
                  pendingCode = 1;
                  Device.writeByte((byte)1, 14193);
                  Device.saveSettings();
               }

               Device.setBusy(true);
            }

            TextPager.showNotice(((PurchaseInfo)null).getNotice(), 630, 6);
            break;
         case 121:
            ((PurchaseInfo)null).clearParams();
            ((PurchaseInfo)null).addParam("sender", "202");
            ((PurchaseInfo)null).addParam("cpId", "CP_ID_PLACEHOLDER");
            ((PurchaseInfo)null).addParam("cpServiceId", "CP_SERVICE_ID_PLACEHOLDER");
            ((PurchaseInfo)null).addParam("fid", "FEE_ID_PLACEHOLDER");
            ((PurchaseInfo)null).addParam("key", STA.instance.getAppProperty("key"));
            ((PurchaseInfo)null).submit();
            break;
         case 122:
            Device.setBusy(false);
            TextPager.showNotice(this.purchaseText, 630, 6);
            this.bigMapData = new AnimationPlayer(this, "zbigmapdata", 31);
            this.sceneFrame = 0;
            this.textPager.setText(this.infoText);
            this.textPager.setColor(16777215);
            this.textPager.setLineGap(8);
            this.textPager.layout(312, 256);
            this.pageTotal = this.textPager.lineCount;
            this.pageCount = this.textPager.lineCount / 10;
            if (this.pageTotal % 10 != 0) {
               ++this.pageCount;
            }

            this.pageStart = 0;
            break;
         case 123:
            if (this.splashImage == null) {
               try {
                  this.splashImage = Image.createImage("/last.png");
               } catch (Exception e) {
               }
            }
            break;
         case 125:
            stopMusic();
            Device.setBusy(false);
            this.openUrl();
            break;
         case 126:
            Device.setBusy(false);
            this.bigMapData = new AnimationPlayer(this, "zbigmapdata", 31);
            this.sceneFrame = 0;
            this.textPager.setText(this.purchaseText);
            this.textPager.setColor(16777215);
            this.textPager.setLineGap(8);
            this.textPager.layout(312, 256);
            this.pageTotal = this.textPager.lineCount;
            this.pageCount = this.textPager.lineCount / 10;
            if (this.pageTotal % 10 != 0) {
               ++this.pageCount;
            }

            this.pageStart = 0;
            break;
         default:
            break;
         }
      }

      switch(currentState) {
      case 0:
         // The title plays "title" and loads the menu animation and the 75-image menu sprite. A
         // failed sprite load is only printed.
         playMidi("title");
         this.menuData = new AnimationPlayer(this, "zmenudata", 53);

         try {
            mainMenuSprite = new Archive("zmainmenu", 75, 75);
            mainMenuSprite.load();
         } catch (Exception e) {
            e.printStackTrace();
         }
         break;
      case 2:
         playMidi("title");
         this.exitPending = false;
         // Keeps the animation if the menu was reached without freeing it. sceneFrame 51 puts the
         // animation straight into its looping part.
         if (this.menuData == null) {
            this.menuData = new AnimationPlayer(this, "zmenudata", 53);
         }

         this.menuActive = false;
         this.sceneFrame = 51;
         this.inSelectMode = true;
         break;
      case 3:
      case 15:
         playMidi("title");

         try {
            // State 15 takes raw entry 0 and state 3 takes entry 1. The raw archive is loaded
            // again afterwards.
            this.helpText = new TextPager(rawAssets.getData(currentState == 15 ? 0 : 1));
            rawAssets.load();
            this.helpSprite = new Archive("znhelp", 7, 7);
            this.helpSprite.load();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.helpText.setLineGap(0);
         // Lays the text out 320 px wide. pageCount is the line count divided by ten and rounded
         // up, so 23 lines give 3.
         this.helpText.layout(320, 256);
         this.pageTotal = this.helpText.lineCount;
         this.pageCount = this.helpText.lineCount / 10;
         if (this.pageTotal % 10 != 0) {
            ++this.pageCount;
         }

         // The extra count matches the scroll bound in paintTextPage, where the down arrow shows
         // while pageStart < pageTotal - 11. With 23 lines, pageTotal becomes 24 and the window
         // can still reach lines 13-22, so the last real line is reachable.
         if (this.pageTotal > 10) {
            ++this.pageTotal;
         }

         this.bigMapData = new AnimationPlayer(this, "zbigmapdata", 31);
         this.sceneFrame = 0;
         this.pageStart = 0;
         break;
      case 8:
         playMidi("title");
         // Settings open on the sound row.
         this.settingIndex = 0;

         try {
            this.helpSprite = new Archive("znhelp", 7, 7);
            this.helpSprite.load();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.bigMapData = new AnimationPlayer(this, "zbigmapdata", 31);
         this.sceneFrame = 0;
         break;
      case 9:
         stopMusic();

         // Draws again when the random tip slot is null, so only non-null tips are shown.
         String tip;
         do {
            tip = ItemData.loadingTips[Device.randomRange(0, ItemData.loadingTips.length - 1)];
         } while(tip == null);

         // Splits the tip at newlines and to a 240 px width. A tip that fits on one line is later
         // drawn centered.
         this.loadingLines = TextPager.split(tip, '\n', 240);
         this.loadingDots = "";
         frameCounter = 0;
         subFrame = 1;
         // frameCounter ends at -2 and loadPercent at -1. Loading paint steps when frameCounter %
         // 2 == 0. If that holds every frame, loadPercent runs -1, 4, 9, 14, and so on.
         // prepareScene needs an even value, so it sees 4, 14, ..., 114: one value for each tens
         // bucket 0..11. The frame at 124 queues the target.
         frameCounter = -2;
         loadPercent = -1;
         // The PNG is read into memory once, so the same bytes make both the colored image and,
         // through PngImage.toGrayImage, its gray copy. A failure is printed and leaves the images
         // null.
         InputStream stream = GoldMinerScreen.class.getResourceAsStream("/gold_l_main.png");

         try {
            byte[] data = new byte[stream.available()];
            new DataInputStream(stream).readFully(data);
            stream.close();
            this.loadingImage = Image.createImage(data, 0, data.length);
            this.loadingMask = PngImage.toGrayImage(data);
         } catch (Exception e) {
            e.printStackTrace();
         }
         break;
      case 13:
         playMidi("map");

         try {
            // The interface and hook archives are opened only if no earlier screen has done so.
            // The map and the shop share them.
            if (GameAssets.interfaceArchive == null) {
               GameAssets.interfaceArchive = new Archive("interface", 31, 31);
               GameAssets.interfaceArchive.load();
            }

            if (GameAssets.hookArchive == null) {
               GameAssets.hookArchive = new Archive("hook", 42, 42);
               GameAssets.hookArchive.load();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         GameAssets.resetHud();
         this.resumePending = false;
         if (this.inSelectMode) {
            this.mapTimer = 3;
            this.mapStep = -1;
         } else {
            this.mapTimer = 3;
            this.mapStep = 1;
         }

         // Puts the cursor on GameProgress.currentLevel, so level 23 gives scene 2 and column 3.
         if (selectedRow == GameProgress.currentLevel / 10) {
            this.scrollOffset = 0;
            selectedCol = 0;
            selectedRow = GameProgress.currentLevel / 10;
            selectedCol = GameProgress.currentLevel % 10;
            if (selectedCol > 9) {
               this.scrollOffset = 10;
            }
         } else {
            selectedRow = GameProgress.currentLevel / 10;
            selectedCol = GameProgress.currentLevel % 10;
            if (selectedCol > 9) {
               this.scrollOffset = 10;
            }
         }

         // Every map entry starts with no slide, the animation at its first frame, and the timers
         // cleared.
         this.slideOffset = 0;
         this.slideDir = 1;
         this.mapStep = 0;
         this.mapTimer = 0;
         this.mapFrame = 0;
         this.sceneFrame = 0;
         this.menuSelection = 0;
         break;
      case 14:
         playMidi("map");
         GameAssets.resetHud();
         // Challenge mode starts each shop visit with score and stage at 0. activeItem is cleared
         // in both modes.
         if (GameAssets.isChallengeMode()) {
            LevelTable.setScore(0);
            LevelTable.setStage(0);
            Achievements.activeItem = -1;
         }

         Achievements.activeItem = -1;
         // goldSpent totals this visit's purchases.
         this.goldSpent = 0;
         // Starts the lower panel 100 px down so that it slides in.
         this.descY = 100;
         this.menuSelection = 0;
         // Two looping cursor sprites: animation 18 marks the selected hook slot and 19 the
         // selected book. paintShop draws them and advances them every other frame.
         this.hookPointer = new CursorSprite();
         this.hookPointer.setMode(1);
         this.hookPointer.setLooping(true);
         this.hookPointer.setAnimation(18);
         this.hookPointer.setPosition(37, 28);
         this.bookPointer = new CursorSprite();
         this.bookPointer.setMode(1);
         this.bookPointer.setLooping(true);
         this.bookPointer.setAnimation(19);
         this.bookPointer.setPosition(91, 77);

         try {
            if (GameAssets.interfaceArchive == null) {
               GameAssets.interfaceArchive = new Archive("interface", 31, 31);
               GameAssets.interfaceArchive.load();
            }

            if (GameAssets.hookArchive == null) {
               GameAssets.hookArchive = new Archive("hook", 42, 42);
               GameAssets.hookArchive.load();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Loads the description for the remembered selRow and selCol, so it matches the cursor
         // the shop reopens on.
         this.descLines = TextPager.split(this.shopDescs[selRow][selCol], '\n', 360);
         this.descScroll = 0;
         break;
      case 16:
         playMidi("movie");
         // The movie restarts from frame 0, with no overlay and the first caption.
         this.movieStep = 0;
         this.movieIndex = 0;
         this.movieAlpha = 0;
         this.movieDelay = 0;
         this.movieLine = 0;
         this.loadingLines = TextPager.split(ItemData.movieTexts[this.movieLine], '\n', 616);
         // 108 frames, which matches the end test movieIndex > 107 in paint.
         this.movieData = new AnimationPlayer(this, "zmoviedata", 108);

         try {
            this.movieSprite = new Archive("zmovie", 34, 34);
         } catch (Exception e) {
            e.printStackTrace();
         }

         if (this.movieSprite != null) {
            this.movieSprite.load();
         }
         break;
      default:
         break;
      }

      this.inputHandler.onEnter();
   }

   /**
    * The map and shop always go through the loading screen, and so does the menu when leaving
    * either of them: the id is stored as pendingScene and state 9 is queued. Other ids are queued
    * directly.
    */
   public final void requestState(int stateId) {
      if (isTransitionState(stateId)) {
         this.setPendingScene(stateId);
      } else {
         queueState(stateId, true);
      }

   }

   /**
    * The id waits in queuedState until processTransition runs. Only the last request made before
    * then survives.
    */
   private static void queueState(int stateId, boolean b) {
      stateReady = true;
      queuedState = stateId;
   }

   /**
    * Registers a 90x48 touch area, without drawing anything. It sits in the bottom-left corner for
    * key -6 (type 0) or in the bottom-right corner for key -7 (any other type).
    */
   public static void drawSoftKey(int type) {
      if (type == 0) {
         Device.addTouchArea(-6, 0, 312, 90, 48);
      } else {
         Device.addTouchArea(-7, 550, 312, 90, 48);
      }

   }

   /**
    * The text is drawn with its top-left corner at (6, 334). Its touch area spans from x 0 to 6 px
    * past the text, is 26 px high and reports key -6.
    */
   public static void drawLeftLabel(String label, int color) {
      Device.graphics.setColor(color);
      Device.graphics.drawString(label, 6, 334, 16 | 4);
      Device.addTouchArea(-6, 0, 334, 6 + Device.font.stringWidth(label), 26);
   }

   /**
    * Draws the label in white at the bottom right, right-aligned to x 634, and adds a key -7 touch
    * area reaching the right edge.
    */
   public static void drawRightLabel(String label, int color) {
      Device.graphics.setColor(16777215);
      Device.graphics.drawString(label, 634, 334, 16 | 8);
      int width = 6 + Device.font.stringWidth(label);
      Device.addTouchArea(-7, 640 - width, 334, width, 26);
   }

   /**
    * Same layout as drawRightLabel but outlined: fillColor colors the text and strokeColor the
    * outline.
    */
   private static void drawRightLabelAt(String label, int fillColor, int strokeColor) {
      drawOutlinedText(Device.graphics, label, 634, 334, 16 | 8, strokeColor, fillColor);
      int width = 6 + Device.font.stringWidth(label);
      Device.addTouchArea(-7, 640 - width, 334, width, 26);
   }

   /**
    * With an image, the image is drawn right-aligned at x 634 with its bottom 2 px above the
    * screen edge, and a 70x48 key -7 area covers the bottom right. Without one, the label is drawn
    * as outlined text in fixed colors.
    */
   public static void drawButtonImage(Image image, String label, int color1, int color2) {
      if (image != null) {
         Device.graphics.drawImage(image, 634, 360 - image.getHeight() - 2, 16 | 8);
         Device.addTouchArea(-7, 570, 312, 70, 48);
      } else {
         drawRightLabelAt(label, 16448422, 1336422);
      }

   }

   /**
    * Left-side twin of drawButtonImage, reporting key -6.
    */
   public static void drawLeftButtonImage(Image image, String label, int color1, int color2) {
      if (image != null) {
         Device.graphics.drawImage(image, 6, 360 - image.getHeight() - 2, 16 | 4);
         Device.addTouchArea(-6, 0, 312, 70, 48);
      } else {
         drawOutlinedText(Device.graphics, label, 6, 334, 16 | 4, 1336422, 16448422);
         Device.addTouchArea(-6, 0, 334, 6 + Device.font.stringWidth(label), 26);
      }

   }

   /**
    * Runs one frame of the current state: it draws the state and, in the same pass, reads
    * Device.pressedKey and registers touch areas. Touch area ids such as 4096 + scene are read
    * back from Device.pressedKey like key codes.
    */
   public final void paint(Graphics g) {
      switch(currentState) {
      case 0:
         // Any real key once the intro has reached frame 50 brings in the title.
         if (Device.pressedKey != Device.NO_KEY && this.sceneFrame >= 50 && !this.showTitle) {
            this.showTitle = true;
         }

         // Frame 0 of the menu animation is the backdrop. Subtracting its offsets centers it on
         // (320, 180).
         Device.fillScreen(1970955);
         this.menuData.setFrame(0);
         this.menuData.drawFrame(320 - this.menuData.getOffsetX(), 180 - this.menuData.getOffsetY(), 20, 0);
         // During the shake frame, one image from the menu sprite, fetched with a value that
         // follows shakeOffset, is drawn plain and with drawTransformed variants 2, 1 and 3 to
         // cover two rows of the lower screen.
         if (this.sceneFrame == 25) {
            mainMenuSprite.getEffectImage(8, (byte)-1, 40 + this.shakeOffset);
            int width = mainMenuSprite.image.getWidth();
            int height = mainMenuSprite.image.getHeight();
            Device.graphics.drawImage(mainMenuSprite.image, 0, 360 - (height << 1), 16 | 4);
            Device.drawTransformed(mainMenuSprite.image, 320, 360 - (height << 1), 16 | 4, 2);
            Device.drawTransformed(mainMenuSprite.image, 0, 360 - height, 16 | 4, 1);
            Device.drawTransformed(mainMenuSprite.image, width, 360 - height, 16 | 4, 3);
         }

         // Draws the animation frame for the current intro step over the backdrop.
         this.menuData.setFrame(this.sceneFrame + 1);
         this.menuData.drawFrame(320 - this.menuData.getOffsetX(), 180 - this.menuData.getOffsetY(), 20, 0);
         if (this.sceneFrame >= 47) {
            // A full-screen touch area reports key 53, so a tap counts as a key press for showing
            // the title.
            Device.addTouchArea(53, 0, 0, 640, 360);
            mainMenuSprite.getImage(45);
            // Once the logo has settled (scrollY at or below 246), it bobs 4 px on frames where
            // frameCounter % 7 is above 3.
            int logoY = this.scrollY + (this.scrollY > 246 ? 0 : (frameCounter % 7 > 3 ? 4 : 0));
            Device.graphics.drawImage(mainMenuSprite.image, 320, logoY, 16 | 1);
            int logoHeight = mainMenuSprite.image.getHeight();
            // Centers the second image vertically on the logo, using half of the height
            // difference.
            mainMenuSprite.getImage(37);
            Device.graphics.drawImage(mainMenuSprite.image, 320, logoY + (logoHeight - mainMenuSprite.image.getHeight()) / 2, 16 | 1);
            mainMenuSprite.getImage(40);
            // The strip below the logo follows the same bob and overlaps the logo's bottom by 3
            // px.
            Device.graphics.drawImage(mainMenuSprite.image, 320, this.scrollY > 246 ? this.scrollY + logoHeight - 3 : this.scrollY + (frameCounter % 7 > 3 ? 4 : 0) + logoHeight - 3, 16 | 1);
            if (this.showTitle) {
               // The menu items start at menuScrollY 360 and stop moving at 250 or below.
               int itemY = this.menuScrollY + (this.menuScrollY > 250 ? 0 : frameCounter % 3);
               // Draws the items as the menu's idle view: two side images 48 px apart, the center
               // one at +17, and the first 27 px row of the label strip.
               mainMenuSprite.getEffectImage(43, (byte)-1, 75);
               Device.graphics.drawImage(mainMenuSprite.image, 320, itemY, 16 | 1);
               mainMenuSprite.getEffectImage(42, (byte)-1, 75);
               Device.graphics.drawImage(mainMenuSprite.image, 320, itemY + 40 + 8, 16 | 1);
               mainMenuSprite.getImage(41);
               Device.graphics.drawImage(mainMenuSprite.image, 320, itemY + 17, 16 | 1);
               mainMenuSprite.getImage(47);
               drawAligned(Device.graphics, mainMenuSprite.image, 320, itemY + 3 + 27, 0, 0, 93, 27, 16 | 1);
            }

            // frameCounter wraps within 0..7, so this step runs on 0, 3 and 6, three of every
            // eight frames.
            if (frameCounter % 3 == 0) {
               ++this.sceneFrame;
               if (this.showTitle) {
                  // menuScrollY goes 360, 336, ..., 264, 240 and stops there. scrollY, already at
                  // 240, then drops 48 per step through 192, 144, 96, 48, 0 to -48, and at -48 the
                  // menu is requested.
                  if (this.menuScrollY > 250) {
                     this.menuScrollY -= this.scrollStep;
                  }

                  if (this.scrollY > -2 * this.scrollStep) {
                     this.scrollY -= 2 * this.scrollStep;
                  } else {
                     this.requestState(2);
                  }
               } else if (this.scrollY > 246) {
                  this.scrollY -= this.scrollStep;
               }
            }
         } else if (this.sceneFrame == 25) {
            // Starting from 0 with speed -20, shakeOffset runs -20, -40. The speed then flips,
            // giving -20, 0, 20, 40, and flips again.
            this.shakeOffset += this.shakeSpeed;
            if (Math.abs(this.shakeOffset) >= 40) {
               this.shakeSpeed = -this.shakeSpeed;
            }

            // After 13 even frames, shakeTimer passes 12 and the intro moves past frame 25.
            if ((frameCounter & 1) == 0) {
               ++this.shakeTimer;
               if (this.shakeTimer > 12) {
                  ++this.sceneFrame;
               }
            }
         } else if (this.sceneFrame < 50) {
            ++this.sceneFrame;
         } else if ((frameCounter & 3) == 0) {
            ++this.sceneFrame;
         }

         // Keeps the intro animation looping on frames 50 and 51.
         if (this.sceneFrame >= 52) {
            this.sceneFrame = 50;
         }

         // Wraps only on the title screen; the bob and step tests above depend on the 0..7 range.
         frameCounter = (frameCounter + 1) & 7;
         drawBackdrop(Device.graphics, 320, 359, 1 | 32);
         break;
      case 2:
         // Set every frame, so input is read even on the first menu frame after entry.
         this.menuActive = true;
         Device.fillScreen(1970955);
         this.menuData.setFrame(0);
         this.menuData.drawFrame(320 - this.menuData.getOffsetX(), 180 - this.menuData.getOffsetY(), 20, 0);
         // Frame sceneFrame + 1 (51 or 52) is the looping menu animation. sceneFrame advances
         // every third frame and wraps from 52 back to 50.
         this.menuData.setFrame(this.sceneFrame + 1);
         this.menuData.drawAt(320, 180, 0);
         if (frameCounter % 3 == 0) {
            ++this.sceneFrame;
            if (this.sceneFrame >= 52) {
               this.sceneFrame = 50;
            }
         }

         drawBackdrop(Device.graphics, 320, 359, 1 | 32);
         GameAssets.drawHud(0);
         int choice = -1;
         // While the exit dialog is open, no menu input is read. Yes ends the game; no closes the
         // dialog and restarts the title music that was stopped when it opened.
         if (DialogBox.isShowing()) {
            if (this.exitPending) {
               if (DialogBox.isConfirmed()) {
                  this.exitPending = false;
                  Device.exitGame();
                  DialogBox.close();
               } else if (DialogBox.isCancelled()) {
                  DialogBox.close();
                  this.exitPending = false;
                  playMidi("title");
               }
            }
         } else if (this.menuActive) {
            // Keys: -6, -5 or '5' choose; -2 or '8' move down; -1 or '2' move up. Each move sets
            // the bounce offsets.
            switch(Device.pressedKey) {
            case -6:
            case -5:
            case 53:
               choice = this.menuSelection;
               break;
            case -2:
            case 56:
               this.downArrowOffset = 4;
               this.sideOffset = 4;
               // When the index comes round to 0 the window top resets to 0. Moving past the
               // window's last slot shifts the window by one.
               this.menuSelection = Device.nextIndex(this.menuSelection, 6, true);
               if (this.menuSelection == 0) {
                  this.menuTop = 0;
               } else if (this.menuSelection >= this.menuTop + 6) {
                  ++this.menuTop;
               }
               break;
            case -1:
            case 50:
               this.sideOffset = 4;
               this.upArrowOffset = 4;
               // Moving up onto item 5 resets the window top, and moving above the window shifts
               // it back by one.
               this.menuSelection = Device.prevIndex(this.menuSelection, 6, true);
               if (this.menuSelection == 5) {
                  this.menuTop = 0;
               } else if (this.menuTop > 0 && this.menuTop > this.menuSelection) {
                  --this.menuTop;
               }
               break;
            default:
               break;
            }

            // menu entries are packed as 4-bit ids in this constant
            if (choice >= 0) {
               // Selects the 4-bit field at bit (menuTop + choice) * 4 of the constant; choice 2
               // with menuTop 0 reads bits 8..11. The addition happens before the shift because +
               // binds tighter than <<.
               choice = (int)(6636048L >> (this.menuTop + choice << 2) & 15L);
               System.out.println(choice);
            }

            switch(choice) {
            // Action 0 starts classic mode: the intro movie on first play, the map otherwise.
            case 0:
               GameAssets.setMode(0);
               if (GameAssets.firstPlay) {
                  GameAssets.firstPlay = false;
                  this.requestState(16);
               } else {
                  this.requestState(13);
               }
               break;
            // Action 1 sets challenge mode and opens the shop without resuming.
            case 1:
               GameAssets.setMode(1);
               this.openShop(false);
               break;
            case 2:
               this.requestState(8);
               break;
            // Action 3 stops the music, requests state 125 and applies it at once instead of
            // waiting for the next frame.
            case 3:
               stopMusic();
               this.requestState(125);
               this.processTransition();
               break;
            // Actions 4 and 5 open the text pages that read raw entries 1 and 0.
            case 4:
               this.requestState(3);
               break;
            case 5:
               this.requestState(15);
               break;
            // Action 6 stops the music and asks to quit. exitPending makes the dialog's answer
            // count as exit or stay.
            case 6:
               this.exitPending = true;
               stopMusic();
               Device.clearKeys();
               DialogBox.showConfirm("是否要退出游戏？", "是", "否");
               break;
            default:
               break;
            }
         }

         // The menu lets frameCounter grow without wrapping.
         ++frameCounter;
         g.setColor(16777215);
         g.drawString(this.statusText, 320, 0, 16 | 1);
         if (this.menuActive) {
            // The items slide with menuScrollY. Once it is at or below 250, the center item and
            // the label jitter by frameCounter % 3.
            int bounceY = this.menuScrollY + (this.menuScrollY > 250 ? 0 : frameCounter % 3);
            int baseY = this.menuScrollY;
            // For example, menuSelection 4 shows side sprite 42 above, 45 below, and center sprite
            // 44.
            mainMenuSprite.getEffectImage(sideSprites[(this.menuSelection + 1) % 3], (byte)-1, 75);
            Device.graphics.drawImage(mainMenuSprite.image, 320, baseY + this.sideOffset, 16 | 1);
            mainMenuSprite.getEffectImage(sideSprites[(this.menuSelection + 2) % 3], (byte)-1, 75);
            Device.graphics.drawImage(mainMenuSprite.image, 320, baseY + 40 + 8 - this.sideOffset, 16 | 1);
            mainMenuSprite.getImage(centerSprites[this.menuSelection % 3]);
            Device.graphics.drawImage(mainMenuSprite.image, 320, bounceY + 17, 16 | 1);
            if (this.sideOffset > 0) {
               this.sideOffset -= 2;
               if (this.sideOffset < 0) {
                  this.sideOffset = 0;
               }
            }

            // The label row comes from the same packed table as the action, so the label and the
            // action always match. Each label is a 27 px row of image 47.
            int labelIndex = (int)(6636048L >> (this.menuTop + this.menuSelection << 2) & 15L);
            mainMenuSprite.getImage(47);
            drawAligned(Device.graphics, mainMenuSprite.image, 320, bounceY + 3 + 27, 0, labelIndex * 27, 93, 27, 16 | 1);
            if (!DialogBox.isShowing()) {
               // Tapping the label reports -5, the choose key.
               Device.addTouchArea(-5, 270, bounceY + 3 + 27 - 8, 100, mainMenuSprite.image.getHeight() / 27 + 32);
            }

            drawLeftButtonImage(GameAssets.bigMapArchive.getImage(9), "确定", 16448422, 1336422);
            GameAssets.bigMapArchive.getImage(1);
            // The up and down arrows sit above and below the items, pushed outward by their bounce
            // offsets, and report -1 and -2 when tapped.
            int upY = this.menuScrollY - this.upArrowOffset - 18;
            Device.drawTransformed(GameAssets.bigMapArchive.image, 320, upY, 16 | 1, 6);
            if (!DialogBox.isShowing()) {
               Device.addTouchArea(-1, 288, upY - 24, 64, 48);
            }

            GameAssets.bigMapArchive.getImage(1);
            int downY = this.menuScrollY + this.downArrowOffset + 60 + 28;
            Device.drawTransformed(GameAssets.bigMapArchive.image, 320, downY, 16 | 1, 5);
            if (!DialogBox.isShowing()) {
               Device.addTouchArea(-2, 288, downY - 24, 64, 48);
            }

            if (this.upArrowOffset > 0) {
               this.upArrowOffset -= 2;
            }

            if (this.downArrowOffset > 0) {
               this.downArrowOffset -= 2;
            }
         }
         break;
      case 3:
      case 15:
         this.paintTextPage(g);
         break;
      case 6:
         // The in-game state updates logic and effects and then draws, all inside GameAssets.
         this.assets.updateLogic();
         this.assets.updateEffects();
         this.assets.paint(g);
         break;
      case 8:
         this.paintSettings(g);
         break;
      case 9:
         Device.fillScreen(0);
         // Adds one dot per step up to three, then empties the string.
         if (frameCounter % 2 == 0) {
            if (this.loadingDots.length() < 3) {
               this.loadingDots = this.loadingDots + ".";
            } else {
               this.loadingDots = "";
            }
         }

         Device.graphics.setColor(16763904);
         int lineY = 204;
         // A one-line tip is centered on x 320. Longer tips are left-aligned at x 200, 26 px
         // apart.
         if (this.loadingLines.length == 1) {
            Device.graphics.drawString(this.loadingLines[0], 320, 204, 16 | 1);
         } else {
            for(int i = 0; i < this.loadingLines.length; ++i) {
               Device.graphics.drawString(this.loadingLines[i], 200, lineY, 16 | 4);
               lineY += 26;
            }
         }

         // Centers the picture: for an image 200 px wide, imageX = (640 - 200) / 2 = 220, because
         // the subtraction binds before the shift.
         int imageWidth = this.loadingImage.getWidth();
         int imageHeight = this.loadingImage.getHeight();
         int imageX = 640 - imageWidth >> 1;
         int imageY = 360 - imageHeight >> 1;
         // Progress fills from the bottom. With an 80 px image and loadPercent 50, filled is 40,
         // so the clip reveals the lower 40 px of the colored picture over the gray copy. -1 gives
         // 0, and values above 100 stay full.
         int filled = (loadPercent > 100 ? 100 : loadPercent) * imageHeight / 100;
         Device.graphics.drawImage(this.loadingMask, imageX, imageY, 16 | 4);
         Device.graphics.setClip(imageX, imageY + imageHeight - filled, imageWidth, imageHeight);
         Device.graphics.drawImage(this.loadingImage, imageX, imageY, 16 | 4);
         Device.graphics.setClip(0, 0, 640, 360);
         Device.graphics.drawString(this.loadingDots, imageX + imageWidth + 4, imageY + imageHeight, 32 | 4);
         // Only even progress values run a step. Exceptions from a step are swallowed, so loading
         // goes on.
         if (frameCounter % 2 == 0) {
            try {
               if (loadPercent % 2 == 0) {
                  this.prepareScene(loadPercent);
               }
            } catch (Exception e) {
            }
         }

         // Queues the stored target directly, not through requestState, so the map or shop does
         // not loop back into loading.
         if (loadPercent >= 120) {
            queueState(this.pendingScene, true);
         }

         if (frameCounter % 2 == 0) {
            loadPercent += 5;
         }
         break;
      case 13:
         GameAssets.drawHud(1);
         GameAssets.drawHud(4);
         Device.fillScreen(0);
         // Draws background frame 0 at the center, then the selected scene's animation frame at
         // (320, 250).
         this.bigMapData.setFrame(0);
         this.bigMapData.drawAt(320, 180, 0);
         this.bigMapData.setFrame(this.mapFrames[selectedRow][0] + this.mapFrame);
         this.bigMapData.drawAt(320, 250, 0);
         // Scene 3 adds particles. Entries whose field 1 is -1 are skipped; field 0 picks image 30
         // + n, and fields 2 and 3 give the position.
         if (selectedRow == 3) {
            this.particles.update(0);

            for(int i = 0; i < this.particles.items.length; ++i) {
               if (this.particles.get(i, 1) != -1) {
                  GameAssets.bigMapArchive.getImage(30 + this.particles.get(i, 0));
                  g.drawImage(GameAssets.bigMapArchive.image, this.particles.get(i, 2), this.particles.get(i, 3), 16 | 4);
               }
            }
         }

         // For scene 2 (first frame 10, count 4) the frames run 10, 11, 12, 13 and then back to
         // 10.
         ++this.mapFrame;
         if (this.mapFrame >= this.mapFrames[selectedRow][1]) {
            this.mapFrame = 0;
         }

         // Draws frame 20 over the scene animation.
         this.bigMapData.setFrame(20);
         this.bigMapData.drawAt(320, 250, 0);
         if (this.mapTimer > 0) {
            --this.mapTimer;
            this.mapPhase += this.mapStep;
         }

         if (this.inSelectMode) {
            // The hint image blinks: it is visible when frameCounter % 7 is 4..6.
            if (frameCounter % 7 > 3) {
               GameAssets.bigMapArchive.getImage(37);
               g.drawImage(GameAssets.bigMapArchive.image, 320, 16, 16 | 1);
            }

            GameAssets.bigMapArchive.getImage(1);
            // Arrow pair for changing scene. The extra touch areas below are wider and report -4
            // on the right and -3 on the left.
            drawSlidingImage(g, GameAssets.bigMapArchive.image, 544, 72, 100, 20, 20);
            if (!DialogBox.isShowing()) {
               Device.addTouchArea(-4, 536, 92, GameAssets.bigMapArchive.image.getWidth() + 48, GameAssets.bigMapArchive.image.getHeight() + 16);
               Device.addTouchArea(-3, 48, 92, GameAssets.bigMapArchive.image.getWidth() + 48, GameAssets.bigMapArchive.image.getHeight() + 16);
            }

            // Title bar: image 11 and its variant-2 copy as the ends, four tiles of image 12
            // between them, and the scene name as a 20 px row of image 38 chosen by selectedRow.
            GameAssets.bigMapArchive.getImage(11);
            g.drawImage(GameAssets.bigMapArchive.image, 240, 38, 16 | 4);
            Device.drawTransformed(GameAssets.bigMapArchive.image, 358, 38, 16 | 4, 2);
            GameAssets.bigMapArchive.getImage(12);

            for(int i = 0; i < 4; ++i) {
               g.drawImage(GameAssets.bigMapArchive.image, 280 + i * 22, 45, 16 | 4);
            }

            GameAssets.bigMapArchive.getImage(38);
            drawAligned(g, GameAssets.bigMapArchive.image, 320, 51, 0, selectedRow * 20, 83, 20, 16 | 1);
            int sceneX = 140;

            // Five 72x60 cells starting at x 140. Each icon is centered in its cell and dimmed
            // unless the scene's first level (row * 10) is cleared.
            for(int i = 0; i < 5; ++i) {
               int scene = i % 5;
               int sceneY = 89;
               // Only the selected scene bobs, by cursorOffset within -4..4.
               if (i == selectedRow && this.inSelectMode) {
                  this.cursorOffset += this.cursorSpeed;
                  sceneY = 89 + this.cursorOffset;
                  if (Math.abs(this.cursorOffset) > 3) {
                     this.cursorSpeed = -this.cursorSpeed;
                  }
               }

               Image icon;
               if (GameProgress.isLevelCleared(scene * 10)) {
                  icon = GameAssets.bigMapArchive.getImage(scene + 4);
               } else {
                  icon = GameAssets.bigMapArchive.getDimmedImage(scene + 4, (byte)100);
               }

               g.drawImage(icon, sceneX + (72 - icon.getWidth()) / 2, sceneY + (60 - icon.getHeight()) / 2, 16 | 4);
               // A highlight frame 3 px larger blinks over the selected icon.
               if (i == selectedRow && frameCounter % 10 > 5) {
                  GameAssets.bigMapArchive.getImage(scene + 16);
                  g.drawImage(GameAssets.bigMapArchive.image, sceneX + (72 - icon.getWidth()) / 2 - 3, sceneY + (60 - icon.getHeight()) / 2 - 3, 16 | 4);
               }

               if (!DialogBox.isShowing()) {
                  // Tapping a cell reports 4096 + scene.
                  Device.addTouchArea(scene + 4096, sceneX, sceneY, 72, 60);
               }

               sceneX += 72;
               // Draws the scene effect at a fixed spot with frame 96 + effectFrame. effectCount
               // ends it after four third-frame ticks.
               if (i == selectedRow && this.effectPending) {
                  this.effectData.setFrame(96 + this.effectFrame);
                  this.effectData.drawAt(120, 132, 0);
                  if (frameCounter % 3 == 0) {
                     ++this.effectCount;
                     if (this.effectCount >= 4) {
                        this.effectPending = false;
                     }
                  }
               }
            }
         } else {
            // Level mode moves the title bar up to y 2 and shows the selected level's stats below
            // it.
            GameAssets.bigMapArchive.getImage(11);
            g.drawImage(GameAssets.bigMapArchive.image, 240, 2, 16 | 4);
            Device.drawTransformed(GameAssets.bigMapArchive.image, 358, 2, 16 | 4, 2);
            GameAssets.bigMapArchive.getImage(12);

            for(int i = 0; i < 4; ++i) {
               g.drawImage(GameAssets.bigMapArchive.image, 280 + i * 22, 9, 16 | 4);
            }

            GameAssets.bigMapArchive.getImage(38);
            drawAligned(g, GameAssets.bigMapArchive.image, 320, 15, 0, selectedRow * 20, 83, 20, 16 | 1);
            GameAssets.bigMapArchive.getImage(1);
            drawSlidingImage(g, GameAssets.bigMapArchive.image, 544, 72, 101, 20, 20);
            if (!DialogBox.isShowing()) {
               Device.addTouchArea(-4, 536, 101, GameAssets.bigMapArchive.image.getWidth() + 48, GameAssets.bigMapArchive.image.getHeight() + 16);
               Device.addTouchArea(-3, 48, 101, GameAssets.bigMapArchive.image.getWidth() + 48, GameAssets.bigMapArchive.image.getHeight() + 16);
            }

            GameAssets.bigMapArchive.getImage(39);
            drawAligned(g, GameAssets.bigMapArchive.image, 120, 49, 0, 0, 49, 15, 16 | 4);
            GameAssets.bigMapArchive.getImage(40);
            // Best score of level selectedRow * 10 + selectedCol. The label below shows row + 1
            // and col + 1 on either side of a small dash.
            NumberRenderer.drawValue(GameAssets.bigMapArchive.image, GameProgress.getBestScore(selectedRow * 10 + selectedCol), 10, 5, 1, 124, 65, 16 | 4);
            NumberRenderer.drawValue(GameAssets.bigMapArchive.image, selectedRow + 1, 10, 5, 0 | 4, 304, 49, 16 | 4);
            g.setColor(4657152);
            g.fillRect(316, 53, 8, 2);
            NumberRenderer.drawValue(GameAssets.bigMapArchive.image, selectedCol + 1, 10, 5, 0 | 4, 328, 49, 16 | 4);
            // Splits the star value into full and half stars: starSlots is half the value rounded
            // up, so 7 gives 4 slots, three full and a fourth clipped to its left 7 px. Five dim
            // stars are always drawn underneath.
            int stars = GameProgress.pagesForCount(selectedRow * 10 + selectedCol);
            int starSlots = stars / 2 + (stars % 2 != 0 ? 1 : 0);

            for(int i = 0; i < 5; ++i) {
               GameAssets.bigMapArchive.getDimmedImage(13, (byte)100);
               g.drawImage(GameAssets.bigMapArchive.image, 277 + i * 17, 63, 16 | 4);
               if (i < starSlots) {
                  GameAssets.bigMapArchive.getImage(13);
                  // an odd count draws the last star as a half
                  if (stars % 2 != 0 && i == starSlots - 1) {
                     g.setClip(277 + i * 17, 0, 7, 360);
                     g.drawImage(GameAssets.bigMapArchive.image, 277 + i * 17, 63, 16 | 4);
                     g.setClip(0, 0, 640, 360);
                  } else {
                     g.drawImage(GameAssets.bigMapArchive.image, 277 + i * 17, 63, 16 | 4);
                  }
               }
            }

            GameAssets.bigMapArchive.getImage(39);
            // The kills label ends at x 520, and the count is drawn under it.
            int killX = 520 - GameAssets.bigMapArchive.image.getWidth();
            drawAligned(g, GameAssets.bigMapArchive.image, killX, 49, 0, 15, 49, 15, 16 | 4);
            GameAssets.bigMapArchive.getImage(40);
            NumberRenderer.drawValue(GameAssets.bigMapArchive.image, GameProgress.getBestKills(selectedRow * 10 + selectedCol), 10, 5, 1, killX, 65, 16 | 4);

            // Ten level icons, 40 px apart from x 120. During the popup they appear one by one as
            // frameCounts allows.
            for(int i = 0; i < 10 && (!this.popupActive || this.popupFrame >= this.frameCounts[i]); ++i) {
               // The selection frame blinks on frames where frameCounter % 7 is 0..3 and is hidden
               // while the unlock effect plays.
               if (frameCounter % 7 < 4 && i + this.scrollOffset == selectedCol && !this.unlockPending) {
                  GameAssets.bigMapArchive.getImage(15);
                  g.drawImage(GameAssets.bigMapArchive.image, 120 + i * 40 - 2, 103, 16 | 4);
               }

               // The level being unlocked stays dimmed until its effect ends. Other levels are
               // bright only if cleared.
               if (this.unlockPending && i + this.scrollOffset == selectedCol) {
                  GameAssets.bigMapArchive.getDimmedImage(14, (byte)100);
               } else if (GameProgress.isLevelCleared(i + this.scrollOffset + selectedRow * 10)) {
                  GameAssets.bigMapArchive.getImage(14);
               } else {
                  GameAssets.bigMapArchive.getDimmedImage(14, (byte)100);
               }

               g.drawImage(GameAssets.bigMapArchive.image, 120 + i * 40, 105, 16 | 4);
               if (!DialogBox.isShowing()) {
                  // Tapping an icon reports 8192 + column.
                  Device.addTouchArea(i + 8192, 120 + i * 40 - 7, 93, 40, 48);
               }

               GameAssets.bigMapArchive.getImage(40);
               // Numbers use style 2 normally; the selected level alternates between styles 0 and
               // 2.
               int digitStyle = 2;
               if (i + this.scrollOffset == selectedCol) {
                  if (frameCounter % 7 > 3) {
                     digitStyle = 0;
                  } else {
                     digitStyle = 2;
                  }
               }

               // The number 10 is moved 4 px right.
               NumberRenderer.drawValue(GameAssets.bigMapArchive.image, i + this.scrollOffset + 1, 10, 5, digitStyle, 120 + i * 40 + 9 + (i + this.scrollOffset + 1 == 10 ? 4 : 0), 111, 16 | 4);
               // The unlock effect waits for the scene effect to finish, then plays frames
               // 100..103 over the selected icon, one per third frame.
               if (!this.effectPending && this.unlockPending && i + this.scrollOffset == selectedCol) {
                  this.effectData.setFrame(100 + this.effectFrame);
                  this.effectData.drawAt(120 + i * 40 + 13, 117, 0);
                  if (frameCounter % 3 == 0) {
                     ++this.effectFrame;
                     if (this.effectFrame >= 4) {
                        this.unlockPending = false;
                     }
                  }
               }
            }

            // The popup plays frames 21..29 and then closes itself.
            if (this.popupActive) {
               this.bigMapData.setFrame(21 + this.popupFrame);
               this.bigMapData.drawAt(320, 180, 0);
               ++this.popupFrame;
               if (this.popupFrame >= 9) {
                  this.popupActive = false;
                  this.popupFrame = 0;
               }
            }
         }

         this.effectPending = false;
         // After moving right, slideOffset goes 72, 48, 24, 0.
         if (this.slideOffset != 0) {
            this.slideOffset -= this.slideDir * 24;
         }

         ++frameCounter;
         // Soft keys: the left image reports -6 and the right one reports -7.
         drawLeftButtonImage(GameAssets.bigMapArchive.getImage(9), "确定", 16448422, 1336422);
         drawButtonImage(GameAssets.bigMapArchive.getImage(10), "返回", 16448422, 1336422);
         // Input is ignored while a dialog is open or the unlock effect is playing.
         if (!DialogBox.isShowing() && !this.unlockPending) {
            int key = Device.pressedKey;
            // A tap on another scene only selects it; a tap on the selected scene is treated as
            // -6.
            if (this.inSelectMode && key >= 4096 && key < 4112) {
               key -= 4096;
               if (key != selectedRow) {
                  selectedRow = key;
                  key = Device.NO_KEY;
               } else {
                  key = -6;
               }
            } else if (!this.inSelectMode && key >= 8192 && key < 8208) {
               key -= 8192;
               if (key != selectedCol) {
                  selectedCol = key;
                  key = Device.NO_KEY;
               } else {
                  key = -6;
               }
            }

            switch(key) {
            // Back from scene choice goes to the menu. Back from level choice returns to scene
            // choice, placing the column on the current level if this is its scene, or on column 0
            // otherwise.
            case -7:
               Device.clearKeys();
               if (this.inSelectMode) {
                  this.requestState(2);
               } else {
                  this.inSelectMode = true;
                  this.mapTimer = 3;
                  this.mapStep = -1;
                  if (selectedRow == GameProgress.currentLevel / 10) {
                     selectedRow = GameProgress.currentLevel / 10;
                     selectedCol = GameProgress.currentLevel % 10;
                     if (selectedCol > 9) {
                        this.scrollOffset = 10;
                     }
                  } else {
                     this.scrollOffset = 0;
                     selectedCol = 0;
                  }
               }
               break;
            // Confirm first closes a running popup. In scene mode, a scene opens only if its first
            // level is cleared. In level mode, a cleared level opens the shop for a new start.
            case -6:
            case -5:
            case 53:
               Device.clearKeys();
               if (this.popupActive) {
                  this.popupActive = false;
                  this.popupFrame = 0;
               } else if (this.inSelectMode) {
                  if (GameProgress.isLevelCleared(selectedRow * 10)) {
                     this.popupActive = true;
                     this.popupFrame = 0;
                     this.inSelectMode = false;
                     this.mapTimer = 3;
                     this.mapStep = 1;
                  } else {
                     Device.clearKeys();
                     DialogBox.showMessage("该场景还未解锁！", -1);
                  }
               } else if (GameProgress.isLevelCleared(selectedRow * 10 + selectedCol)) {
                  this.openShop(false);
               } else {
                  Device.clearKeys();
                  DialogBox.showMessage("尚未解锁！", -1);
               }
               break;
            // Right moves to the next scene and picks its column as back does, with a 72 px slide.
            // In level mode it moves to the next column and scrolls the window when needed.
            case -4:
            case 54:
               if (this.inSelectMode) {
                  selectedRow = Device.nextIndex(selectedRow, 5, true);
                  if (selectedRow == GameProgress.currentLevel / 10) {
                     selectedRow = GameProgress.currentLevel / 10;
                     selectedCol = GameProgress.currentLevel % 10;
                     if (selectedCol > 9) {
                        this.scrollOffset = 10;
                     }
                  } else {
                     this.scrollOffset = 0;
                     selectedCol = 0;
                  }

                  this.slideOffset = 72;
                  this.slideDir = 1;
               } else {
                  selectedCol = Device.nextIndex(selectedCol, 10, true);
                  if (selectedCol == 0) {
                     this.scrollOffset = 0;
                  } else if (selectedCol >= this.scrollOffset + 10) {
                     ++this.scrollOffset;
                  }
               }
               break;
            // Left mirrors right, sliding from -72.
            case -3:
            case 52:
               if (this.inSelectMode) {
                  selectedRow = Device.prevIndex(selectedRow, 5, true);
                  if (selectedRow == GameProgress.currentLevel / 10) {
                     selectedRow = GameProgress.currentLevel / 10;
                     selectedCol = GameProgress.currentLevel % 10;
                     if (selectedCol > 9) {
                        this.scrollOffset = 10;
                     }
                  } else {
                     this.scrollOffset = 0;
                     selectedCol = 0;
                  }

                  this.slideOffset = -72;
                  this.slideDir = -1;
               } else {
                  selectedCol = Device.prevIndex(selectedCol, 10, true);
                  // Wrapping back to column 9 resets the window to 0.
                  if (selectedCol == 9) {
                     this.scrollOffset = 0;
                  } else if (this.scrollOffset > 0 && this.scrollOffset > selectedCol) {
                     --this.scrollOffset;
                  }
               }
               break;
            default:
               break;
            }
         }
         break;
      case 14:
         this.paintShop(g);
         break;
      case 16:
         // The movie counts frames without wrapping; its timing tests use % 3.
         ++frameCounter;
         Device.fillScreen(0);
         // The frame is centered, then black bars cover x 0..200 and 440..640, leaving a 240 px
         // column.
         this.movieData.setFrame(this.movieIndex);
         this.movieData.drawFrame(320 - this.movieData.getOffsetX(), 180 - this.movieData.getOffsetY(), 20, 0);
         g.setColor(0);
         g.fillRect(0, 0, 200, 360);
         g.fillRect(440, 0, 200, 360);
         // From frame 87 on, the picture is masked to an inner box. With the 200 px shift, the
         // visible area is x 225..412 and y 96..223.
         if (this.movieIndex >= 87) {
            Device.graphics.translate(200, 0);
            g.setColor(0);
            g.fillRect(0, 0, cropEdges[0], 360);
            g.fillRect(0, 0, 640, cropEdges[1]);
            g.fillRect(cropEdges[2], 0, 640 - cropEdges[2], 360);
            g.fillRect(0, cropEdges[3], 640, 360 - cropEdges[3]);
            Device.graphics.translate(-200, 0);
         }

         // The right label reports -7, which goes straight to the map.
         drawRightLabelAt("跳过", 0, 16763955);
         switch(Device.pressedKey) {
         case -7:
            this.requestState(13);
            break;
         default:
            break;
         }

         // Text y defaults to 282, and each step sets its own caption position.
         int textY = 282;
         switch(this.movieStep) {
         // Holds (steps 0, 3, 6, 9, 12, 15) keep alpha at 0. Fade-ins add 20 per frame and, at
         // full black, advance the step and the frame. Fade-outs subtract 20 and, at 0, advance
         // the step. The caption changes at the end of step 1 and of steps 5, 8, 11 and 14.
         case 0:
            textY = 255;
            break;
         case 1:
            textY = 255;
            // Alpha runs 0, 20, 40, 60, 80, 100, 120; 120 is clamped to 100 and ends the step.
            // Later fade-ins end at 100, one frame sooner.
            this.movieAlpha += 20;
            if (this.movieAlpha > 100) {
               this.movieAlpha = 100;
               ++this.movieStep;
               ++this.movieLine;
               ++this.movieIndex;
               this.loadingLines = TextPager.split(ItemData.movieTexts[this.movieLine], '\n', 616);
            }
            break;
         case 2:
            this.movieAlpha -= 20;
            if (this.movieAlpha <= 0) {
               this.movieAlpha = 0;
               ++this.movieStep;
            }

            textY = 255 + 27;
            break;
         case 3:
            textY = 255 + 27;
            break;
         case 4:
            textY = 255 + 27;
            this.movieAlpha += 20;
            if (this.movieAlpha >= 100) {
               this.movieAlpha = 100;
               ++this.movieStep;
               ++this.movieIndex;
            }
            break;
         case 5:
            this.movieAlpha -= 20;
            if (this.movieAlpha <= 0) {
               this.movieAlpha = 0;
               ++this.movieStep;
               ++this.movieLine;
               this.loadingLines = TextPager.split(ItemData.movieTexts[this.movieLine], '\n', 616);
            }

            textY = 230;
            break;
         case 6:
            textY = 230;
            break;
         case 7:
            this.movieAlpha += 20;
            if (this.movieAlpha >= 100) {
               this.movieAlpha = 100;
               ++this.movieStep;
               ++this.movieIndex;
            }

            textY = 230;
            break;
         case 8:
            this.movieAlpha -= 20;
            if (this.movieAlpha <= 0) {
               this.movieAlpha = 0;
               ++this.movieStep;
               ++this.movieLine;
               this.loadingLines = TextPager.split(ItemData.movieTexts[this.movieLine], '\n', 616);
            }

            textY = 230;
            break;
         case 9:
            textY = 230;
            break;
         case 10:
            this.movieAlpha += 20;
            if (this.movieAlpha >= 100) {
               this.movieAlpha = 100;
               ++this.movieStep;
               ++this.movieIndex;
            }

            textY = 230;
            break;
         case 11:
            this.movieAlpha -= 20;
            if (this.movieAlpha <= 0) {
               this.movieAlpha = 0;
               ++this.movieStep;
               ++this.movieLine;
               this.loadingLines = TextPager.split(ItemData.movieTexts[this.movieLine], '\n', 616);
            }

            textY = 256;
            break;
         case 12:
            textY = 256;
            break;
         case 13:
            this.movieAlpha += 20;
            if (this.movieAlpha >= 100) {
               this.movieAlpha = 100;
               ++this.movieStep;
               ++this.movieIndex;
            }

            textY = 230;
            break;
         case 14:
            this.movieAlpha -= 20;
            if (this.movieAlpha <= 0) {
               this.movieAlpha = 0;
               ++this.movieStep;
               ++this.movieLine;
               this.loadingLines = TextPager.split(ItemData.movieTexts[this.movieLine], '\n', 616);
            }

            textY = 256;
            break;
         case 15:
            textY = 256;
            break;
         default:
            break;
         }

         // The overlay is drawn every frame; at alpha 0 it adds nothing and the caption shows.
         ScreenEffects.fillAlphaRect(0, 0, 640, 360, 0, this.movieAlpha);
         if (this.movieAlpha == 0) {
            g.setColor(16763904);
            // A one-line caption is centered on x 320. Longer captions are left-aligned at x 12,
            // 26 px apart.
            if (this.loadingLines.length == 1) {
               g.drawString(this.loadingLines[0], 320, textY + 4, 16 | 1);
            } else {
               for(int i = 0; i < this.loadingLines.length; ++i) {
                  g.drawString(this.loadingLines[i], 12, textY + 4, 16 | 4);
                  textY += 26;
               }
            }

            // Frames 87..91 show caption 0 and 92..95 show caption 1, continuing up to 104..107,
            // which show caption 4.
            if (this.movieIndex >= 87) {
               if (this.movieIndex <= 91) {
                  g.drawString(ItemData.movieCaptions[0], 320, 62, 16 | 1);
               } else if (this.movieIndex <= 95) {
                  g.drawString(ItemData.movieCaptions[1], 320, 62, 16 | 1);
               } else if (this.movieIndex <= 99) {
                  g.drawString(ItemData.movieCaptions[2], 320, 62, 16 | 1);
               } else if (this.movieIndex <= 103) {
                  g.drawString(ItemData.movieCaptions[3], 320, 62, 16 | 1);
               } else if (this.movieIndex <= 107) {
                  g.drawString(ItemData.movieCaptions[4], 320, 62, 16 | 1);
               }
            }

            // Every third frame, a hold ends at frame 19, 34, 52, 71 or 85 and the next fade-in
            // starts. On other frames the movie advances one frame unless movieDelay is counting
            // down.
            if (frameCounter % 3 == 0) {
               if (this.movieIndex == 19) {
                  ++this.movieStep;
                  ++this.movieIndex;
                  this.movieAlpha = 0;
               } else if (this.movieIndex == 34) {
                  ++this.movieStep;
                  ++this.movieIndex;
                  this.movieAlpha = 0;
               } else if (this.movieIndex == 52) {
                  ++this.movieStep;
                  ++this.movieIndex;
                  this.movieAlpha = 0;
               } else if (this.movieIndex == 71) {
                  ++this.movieStep;
                  ++this.movieIndex;
                  this.movieAlpha = 0;
               } else if (this.movieIndex == 85) {
                  ++this.movieStep;
                  ++this.movieIndex;
                  this.movieAlpha = 0;
               } else {
                  if (this.movieDelay > 0) {
                     --this.movieDelay;
                     // Leaves the state switch early and skips the end check; the input update and
                     // dialog drawing still run.
                     break;
                  }

                  ++this.movieIndex;
                  // Frames 91, 95, 99, 103 and 107 hold for 16 ticks, which is 48 frames.
                  if (this.movieIndex == 91) {
                     this.movieDelay = 16;
                  } else if (this.movieIndex == 95) {
                     this.movieDelay = 16;
                  } else if (this.movieIndex == 99) {
                     this.movieDelay = 16;
                  } else if (this.movieIndex == 103) {
                     this.movieDelay = 16;
                  } else if (this.movieIndex == 107) {
                     this.movieDelay = 16;
                  }
               }

               // After frame 107 the movie ends and goes to the map.
               if (this.movieIndex > 107) {
                  this.requestState(13);
               }
            }
         }
         break;
      default:
         break;
      }

      // Runs after every state, so the input handler and the dialog overlay act on the frame just
      // drawn.
      this.inputHandler.update();
      DialogBox.paint(g);
   }

   /**
    * Two rows at y 140 and 180: sound, with on or off icon 5 or 6 at the right, and reset. The
    * arrow marks settingIndex, and each row has a full-width touch area 4112 + row.
    */
   private void paintSettings(Graphics g) {
      g.setColor(16777185);
      g.fillRect(0, 0, 640, 360);
      this.bigMapData.setFrame(0);
      this.bigMapData.drawAt(320, 180, 0);
      this.helpSprite.getImage(4);
      g.drawImage(this.helpSprite.image, 320, 75 - this.helpSprite.image.getHeight(), 1 | 32);

      for(int i = 0; i < 2; ++i) {
         this.helpSprite.getImage(settingIcons[i]);
         g.drawImage(this.helpSprite.image, 270, 140 + i * 40, 16 | 4);
         if (i == 0) {
            this.helpSprite.getImage(Device.soundVolume > 0 ? 5 : 6);
            g.drawImage(this.helpSprite.image, 370 - this.helpSprite.image.getWidth() - 4, 140 + i * 40 + (21 - this.helpSprite.image.getHeight()) / 2, 16 | 4);
         }

         if (i == this.settingIndex) {
            g.drawImage(GameAssets.bigMapArchive.getImage(1), 238, 140 + i * 40, 16 | 4);
         }

         if (!DialogBox.isShowing()) {
            Device.addTouchArea(i + 4112, 0, 140 + i * 40 - 10, 640, 40);
         }
      }

      drawLeftButtonImage(GameAssets.bigMapArchive.getImage(9), "确定", 16448422, 1336422);
      drawButtonImage(GameAssets.bigMapArchive.getImage(10), "返回", 16448422, 1336422);
      // Only the reset row opens a confirmation. On yes, the level table, progress and data are
      // reset and saved, then a message is shown.
      if (DialogBox.isShowing()) {
         if (DialogBox.isConfirmed()) {
            DialogBox.clearResult();
            DialogBox.close();
            if (this.settingIndex == 1) {
               LevelTable.reset();
               GameProgress.resetProgress();
               GameAssets.resetData();
               Device.saveSettings();
               Device.clearKeys();
               DialogBox.showMessage("游戏已成功复位！", -1);
            }
         } else if (DialogBox.isCancelled()) {
            DialogBox.close();
         }
      } else {
         int keyCode = Device.pressedKey;
         // A tap on another row only selects it; a tap on the selected row acts as '5'.
         if (keyCode >= 4112 && keyCode < Device.NO_KEY) {
            keyCode -= 4112;
            if (keyCode != this.settingIndex) {
               this.settingIndex = keyCode;
               keyCode = Device.NO_KEY;
            } else {
               this.settingIndex = keyCode;
               keyCode = 53;
            }
         }

         switch(keyCode) {
         case -7:
            // Back returns to previousState. The menu requests state 8 directly, so settings
            // opened from the menu return to it.
            this.requestState(previousState);
            break;
         case -6:
         case -5:
         case 53:
            switch(this.settingIndex) {
            case 0:
               // stopMusic does nothing while the volume is 0, so the track is stopped before the
               // volume flips off. When turning sound on, the volume is set first so that playMidi
               // will start.
               stopMusic();
               Device.soundVolume = Device.soundVolume > 0 ? 0 : 100;
               if (Device.soundVolume != 0) {
                  playMidi("title");
               }
               break;
            case 1:
               Device.clearKeys();
               DialogBox.showConfirm("游戏复位会清除游戏积分，确定要复位游戏？", "确定", "取消");
               break;
            default:
               break;
            }
            break;
         case -2:
         case 56:
            // Up and down step between the two rows.
            this.settingIndex = Device.nextIndex(this.settingIndex, 2, true);
            break;
         case -1:
         case 50:
            this.settingIndex = Device.prevIndex(this.settingIndex, 2, true);
            break;
         default:
            break;
         }

      }
   }

   /**
    * Text page for states 3 and 15. Back returns to previousState, and up to ten lines are drawn
    * from pageStart, 24 px apart starting at y 75.
    */
   private void paintTextPage(Graphics g) {
      switch(Device.pressedKey) {
      case -7:
         this.requestState(previousState);
         break;
      default:
         break;
      }

      // Uses heldKey, not pressedKey, so scrolling repeats while the key is held; it only scrolls
      // when there are more than ten lines.
      switch(Device.heldKey) {
      case -2:
      case 56:
         if (this.pageTotal > 10) {
            this.pageStart = Device.nextIndex(this.pageStart, this.pageTotal - 10, false);
            this.downArrowOffset = 4;
         }
         break;
      case -1:
      case 50:
         if (this.pageTotal > 10) {
            this.pageStart = Device.prevIndex(this.pageStart, this.pageTotal - 10, false);
            this.upArrowOffset = 4;
         }
         break;
      default:
         break;
      }

      this.bigMapData.setFrame(0);
      this.bigMapData.drawAt(320, 180, 0);
      // State 15 shows title image 1 and state 3 shows image 0.
      this.helpSprite.getImage(currentState == 15 ? 1 : 0);
      g.drawImage(this.helpSprite.image, 320, 75 - this.helpSprite.image.getHeight(), 1 | 32);
      int lineY = 75;
      int line = this.pageStart;

      for(int i = 0; i < 10 && line < this.pageTotal; ++line) {
         drawOutlinedText(g, this.helpText.getLine(line), 160, lineY, 16 | 4, 16776957, 4789249);
         lineY += 24;
         ++i;
      }

      if (this.pageTotal > 10) {
         // The up arrow shows only when the first line is not at the top; the down arrow's rule
         // relies on the pageTotal padding added on entry.
         if (this.pageStart > 0) {
            GameAssets.bigMapArchive.getImage(1);
            Device.drawTransformed(GameAssets.bigMapArchive.image, 320, 57 - this.upArrowOffset, 16 | 1, 6);
            Device.addTouchArea(-1, 288, 57 - this.upArrowOffset - 8 - 16, 64, 48);
         }

         if (this.pageStart < this.pageTotal - 10 - 1) {
            GameAssets.bigMapArchive.getImage(1);
            Device.drawTransformed(GameAssets.bigMapArchive.image, 320, lineY + 2 + this.downArrowOffset, 16 | 1, 5);
            Device.addTouchArea(-2, 288, lineY + 2 + this.downArrowOffset - 16, 64, 48);
         }
      }

      if (this.upArrowOffset > 0) {
         this.upArrowOffset -= 2;
      }

      if (this.downArrowOffset > 0) {
         this.downArrowOffset -= 2;
      }

      drawButtonImage(GameAssets.bigMapArchive.getImage(10), "返回", 16448422, 1336422);
   }

   /**
    * Draws menu sprite image 25 centered on the bottom edge at (320, 359).
    */
   private static void drawBackdrop(Graphics g, int x, int y, int anchor) {
      mainMenuSprite.getImage(25);
      g.drawImage(mainMenuSprite.image, 320, 359, 1 | 32);
   }

   /**
    * Draws the arrow at the right and a variant-2 copy at the left, moving apart and together with
    * slideX, 5 px below y. It adds a -3 touch area on the left and a -4 area on the right,
    * starting 8 px above the arrows.
    */
   private static void drawSlidingImage(Graphics g, Image image, int x, int w, int y, int h, int step) {
      y += 5;
      g.drawImage(image, 544 - slideX, y, 16 | 4);
      Device.drawTransformed(image, 72 + slideX, y, 16 | 4, 2);
      if (!DialogBox.isShowing()) {
         Device.addTouchArea(-3, 64, y - 8, image.getWidth() + 16, image.getHeight() + 16);
         Device.addTouchArea(-4, 536, y - 8, image.getWidth() + 16, image.getHeight() + 16);
      }

      slideX += slideStep;
      if (slideX > 3 || slideX < 0) {
         slideStep = -slideStep;
      }

   }

   /**
    * Moves the map cursor to GameProgress.currentLevel: level 37 gives scene 3 and column 7, with
    * the column window at 0.
    */
   public final void selectCurrentLevel() {
      this.scrollOffset = 0;
      selectedCol = 0;
      selectedRow = GameProgress.currentLevel / 10;
      selectedCol = GameProgress.currentLevel % 10;
      if (selectedCol > 9) {
         this.scrollOffset = 10;
      }

   }

   /**
    * A non-negative unlockedLevel sets unlockPending, so the map plays the unlock effect on the
    * selected level before taking input; the level id is otherwise only printed. The map is
    * reached through loading.
    */
   public final void returnToMap(boolean showEffect, int unlockedLevel) {
      this.unlockPending = false;
      if (unlockedLevel >= 0) {
         this.unlockPending = true;
      }

      this.effectPending = showEffect;
      System.out.println(this.effectPending + " >>>>>>>>>>>  " + unlockedLevel + " <<<<<<<<<<<<<< " + this.unlockPending);
      this.requestState(13);
   }

   /**
    * Draws the shop frame, the gold count, the selected item's name row, the item grid and the
    * description. It then handles either the open dialog's answer or one key.
    */
   private void paintShop(Graphics g) {
      ++frameCounter;
      Image corner = GameAssets.miscArchive.getImage(123);
      g.drawImage(GameAssets.miscArchive.image, 0, 0, 16 | 4);
      GameAssets.miscArchive.getImage(124);
      g.drawImage(GameAssets.miscArchive.image, corner.getWidth(), 0, 16 | 4);
      GameAssets.miscArchive.getImage(125);
      g.drawImage(GameAssets.miscArchive.image, corner.getWidth(), 360 - GameAssets.miscArchive.image.getHeight(), 16 | 4);
      GameAssets.miscArchive.getImage(126);
      g.drawImage(GameAssets.miscArchive.image, 640 - GameAssets.miscArchive.image.getWidth(), 0, 16 | 4);
      GameAssets.miscArchive.getImage(122);
      g.drawImage(GameAssets.miscArchive.image, 71, 13, 16 | 4);
      GameAssets.miscArchive.getImage(122);
      Device.drawTransformed(GameAssets.miscArchive.image, 320, 13, 16 | 4, 2);
      GameAssets.miscArchive.getImage(42);
      g.drawImage(GameAssets.miscArchive.image, 640 - 3, 3, 16 | 8);
      GameAssets.miscArchive.getImage(49);
      NumberRenderer.drawValue(GameAssets.miscArchive.image, GameAssets.gold, 10, 1, 0, 610, 3, 16 | 4);
      GameAssets.interfaceArchive.getImage(10);
      g.drawImage(GameAssets.interfaceArchive.image, 320, 6, 16 | 1);
      GameAssets.miscArchive.getImage(58);
      // The item name is a 21 px row of image 58 chosen by the item's id, so book 7 uses the row
      // at y 147.
      drawAligned(g, GameAssets.miscArchive.image, 320, 11, 0, this.shopLayout[selRow][selCol] * 21, 93, 21, 16 | 1);

      for(int row = 0; row < this.shopLayout.length; ++row) {
         for(int col = 0; col < this.shopLayout[row].length; ++col) {
            if (this.shopLayout[row][col] != -1) {
               if (row == 0) {
                  if (this.shopLayout[row][col] >= 7) {
                     Image icon;
                     // Books are drawn dimmed once owned, and in challenge mode, where they cannot
                     // be bought.
                     if (!Achievements.booksOwned[col] && !GameAssets.isChallengeMode()) {
                        icon = GameAssets.miscArchive.getImage(col + 43);
                     } else {
                        icon = GameAssets.miscArchive.getDimmedImage(col + 43, (byte)100);
                     }

                     // Cells are 64 px apart from x 140; book icons sit with their bottom at y
                     // 107.
                     int x = 140 + (col << 6);
                     int y = 107 - GameAssets.miscArchive.image.getHeight();
                     g.drawImage(GameAssets.miscArchive.image, x, y, 16 | 4);
                     if (!DialogBox.isShowing()) {
                        int pad = 64 - GameAssets.miscArchive.image.getWidth();
                        // Row 0 taps report 4096 + column, over an area widened to 64 px.
                        Device.addTouchArea(col + 4096, x - pad / 2, y - 20, GameAssets.miscArchive.image.getWidth() + pad, GameAssets.miscArchive.image.getHeight() + 48);
                     }

                     if (row == selRow && col == selCol) {
                        Image highlight = GameAssets.miscArchive.getImage(92);
                        g.drawImage(highlight, 140 + (col << 6) - (highlight.getWidth() - icon.getWidth()) / 2, 107 - icon.getHeight() - (highlight.getHeight() - icon.getHeight()) / 2, 16 | 4);
                        this.bookPointer.paint(g, 140 + (col << 6) - (highlight.getWidth() - icon.getWidth()) / 2, 107 - icon.getHeight() - (highlight.getHeight() - icon.getHeight()) / 2, 16 | 4, 0);
                        if (frameCounter % 2 == 0) {
                           this.bookPointer.nextFrame();
                        }
                     }

                     // The price and coin are shown only for books still for sale.
                     if (this.shopPrices[row][col] != -1 && !Achievements.booksOwned[col] && !GameAssets.isChallengeMode()) {
                        GameAssets.miscArchive.getImage(49);
                        NumberRenderer.drawValue(GameAssets.miscArchive.image, this.shopPrices[row][col], 10, 1, 0, x + 17, 107, 16 | 4);
                        GameAssets.miscArchive.getImage(42);
                        g.drawImage(GameAssets.miscArchive.image, x, 107, 16 | 4);
                     }
                  } else if (this.shopLayout[row][col] >= 0) {
                     // Row 0's hook slot (id 6) sits 8 px lower than the book icons.
                     Image slot = GameAssets.miscArchive.getImage(50);
                     int x = 140 + (col << 6);
                     int y = 107 - GameAssets.miscArchive.image.getHeight() + (row << 6) + 8;
                     g.drawImage(GameAssets.miscArchive.image, x, y, 16 | 4);
                     if (!DialogBox.isShowing()) {
                        int pad = 64 - GameAssets.miscArchive.image.getWidth();
                        Device.addTouchArea(col + 4096, x - pad / 2, y - 10, GameAssets.miscArchive.image.getWidth() + pad, GameAssets.miscArchive.image.getHeight() + 32);
                     }

                     if (row == selRow && col == selCol) {
                        Image highlight = GameAssets.miscArchive.getImage(51);
                        g.drawImage(GameAssets.miscArchive.image, 140 + (col << 6) - 6, 115 - GameAssets.miscArchive.image.getHeight() + (row << 6) + 6, 16 | 4);
                        this.hookPointer.paint(g, 140 + (col << 6) - 6, 115 - highlight.getHeight() + (row << 6) + 6, 16 | 4, 0);
                        if (frameCounter % 2 == 0) {
                           this.hookPointer.nextFrame();
                        }
                     }

                     // The hook icon is image iconOrder[id] * 6 of the hook archive, dimmed while
                     // locked. The equipped hook gets marker image 19 at the bottom right of its
                     // 40x42 cell.
                     if (Achievements.hooksUnlocked[this.shopLayout[row][col]]) {
                        GameAssets.hookArchive.getImage(iconOrder[this.shopLayout[row][col]] * 6);
                     } else {
                        GameAssets.hookArchive.getDimmedImage(iconOrder[this.shopLayout[row][col]] * 6, (byte)100);
                     }

                     g.drawImage(GameAssets.hookArchive.image, 140 + (col << 6) + (40 - GameAssets.hookArchive.image.getWidth()) / 2, 115 - slot.getHeight() + (row << 6) + (42 - GameAssets.hookArchive.image.getHeight()) / 2, 16 | 4);
                     if (Achievements.equippedHook == this.shopLayout[row][col]) {
                        GameAssets.interfaceArchive.getImage(19);
                        g.drawImage(GameAssets.interfaceArchive.image, 140 + (col << 6) + (40 - GameAssets.interfaceArchive.image.getWidth()), 115 - slot.getHeight() + (row << 6) + (42 - GameAssets.interfaceArchive.image.getHeight()), 16 | 4);
                     }
                  }
               } else {
                  Image slot = GameAssets.miscArchive.getImage(50);
                  int x = 140 + (col << 6);
                  int y = 107 - GameAssets.miscArchive.image.getHeight() + (row << 6) + 16;
                  g.drawImage(GameAssets.miscArchive.image, x, y, 16 | 4);
                  if (!DialogBox.isShowing()) {
                     int pad = 64 - GameAssets.miscArchive.image.getWidth();
                     // Row 1 taps report 4352 + (row - 1) * 4 + column, which is 4352 + column for
                     // row 1.
                     Device.addTouchArea(4352 + (row - 1 << 2) + col, x - pad / 2, y - 10, GameAssets.miscArchive.image.getWidth() + pad, GameAssets.miscArchive.image.getHeight() + 32);
                  }

                  if (row == selRow && col == selCol) {
                     Image highlight = GameAssets.miscArchive.getImage(51);
                     g.drawImage(GameAssets.miscArchive.image, 140 + (col << 6) - 6, 123 - GameAssets.miscArchive.image.getHeight() + (row << 6) + 6, 16 | 4);
                     this.hookPointer.paint(g, 140 + (col << 6) - 6, 123 - highlight.getHeight() + (row << 6) + 6, 16 | 4, 0);
                     if (frameCounter % 2 == 0) {
                        this.hookPointer.nextFrame();
                     }
                  }

                  if (Achievements.hooksUnlocked[this.shopLayout[row][col]]) {
                     GameAssets.hookArchive.getImage(iconOrder[this.shopLayout[row][col]] * 6);
                  } else {
                     GameAssets.hookArchive.getDimmedImage(iconOrder[this.shopLayout[row][col]] * 6, (byte)100);
                  }

                  g.drawImage(GameAssets.hookArchive.image, 140 + (col << 6) + (40 - GameAssets.hookArchive.image.getWidth()) / 2, 123 - slot.getHeight() + (row << 6) + (42 - GameAssets.hookArchive.image.getHeight()) / 2, 16 | 4);
                  if (Achievements.equippedHook == this.shopLayout[row][col]) {
                     GameAssets.interfaceArchive.getImage(19);
                     g.drawImage(GameAssets.interfaceArchive.image, 140 + (col << 6) + (40 - GameAssets.interfaceArchive.image.getWidth()), 123 - slot.getHeight() + (row << 6) + (42 - GameAssets.interfaceArchive.image.getHeight()), 16 | 4);
                  }
               }
            }
         }
      }

      // The description box sits at y 260 + descY. Its 52 px clip shows two 26 px lines.
      int descTop = 260 + this.descY;
      drawFrame(g, 130, descTop, 39372, 80);
      descTop += 8;
      g.setClip(130, descTop, 380, 52);

      for(int i = 0; i < this.descLines.length; ++i) {
         drawOutlinedText(g, this.descLines[i], 140, descTop + this.descScroll, 16 | 4, 17493, 16777215);
         if (i == 0) {
            // The part up to and including ':' is redrawn in a second color as a heading. Without
            // a ':', indexOf gives -1 and nothing is redrawn.
            drawOutlinedText(g, this.descLines[i].substring(0, this.descLines[i].indexOf(":") + 1), 140, descTop + this.descScroll, 16 | 4, 5312261, 16777215);
         }

         descTop += 26;
      }

      // Texts longer than two lines scroll up 1 px every other frame. Once -descScroll exceeds 26
      // * lines - 1, they restart at 52, below the box; with 3 lines they scroll from 52 to -78
      // and restart.
      if (this.descLines.length > 2 && frameCounter % 2 == 0) {
         --this.descScroll;
         if (-this.descScroll > 26 * this.descLines.length - 1) {
            this.descScroll = 52;
         }
      }

      g.setClip(0, 0, 640, 360);
      // Confirm and back key frames sit at both bottom corners. Taps report -6 on the left 160 px
      // and -7 from x 480.
      if (!DialogBox.isShowing()) {
         int keysY = 357 + this.descY;
         Image keyFrame = GameAssets.interfaceArchive.getImage(11);
         int frameWidth = keyFrame.getWidth();
         int frameHeight = keyFrame.getHeight();
         g.drawImage(keyFrame, 3, keysY - frameHeight, 16 | 4);
         g.drawImage(keyFrame, 640 - 3, keysY - frameHeight, 16 | 8);
         Image backIcon = GameAssets.miscArchive.getImage(64);
         int backWidth = backIcon.getWidth();
         int backHeight = backIcon.getHeight();
         g.drawImage(GameAssets.miscArchive.getImage(61), 3 + (frameWidth - GameAssets.miscArchive.image.getWidth()) / 2, keysY - frameHeight + (frameHeight - backHeight) / 2, 16 | 4);
         g.drawImage(backIcon, 640 - 3 - (frameWidth - backWidth) / 2, keysY - frameHeight + (frameHeight - backHeight) / 2, 16 | 8);
         if (!DialogBox.isShowing()) {
            Device.addTouchArea(-6, 0, keysY - frameHeight + (frameHeight - backHeight) / 2 - 8, 80 << 1, 32);
            Device.addTouchArea(-7, 320 + 80 + 80, keysY - frameHeight + (frameHeight - backHeight) / 2 - 8, 80 << 1, 32);
         }
      }

      if (GameAssets.isChallengeMode()) {
         GameAssets.drawHud(2);
      }

      GameAssets.drawHud(3);
      // The panel offset runs 100, 80, 60, 40, 20, 0.
      if (this.descY > 0) {
         this.descY -= 20;
         if (this.descY <= 0) {
            this.descY = 0;
         }
      }

      // Dialog answer for a book (row 0, id outside 0..6): if gold covers the price, the price is
      // deducted and added to goldSpent, the book is marked owned and the data is saved; otherwise
      // a not-enough message shows. For a hook, it is equipped and saved.
      if (DialogBox.isShowing()) {
         if (DialogBox.isConfirmed()) {
            if (selRow <= 0 && (this.shopLayout[selRow][selCol] < 0 || this.shopLayout[selRow][selCol] >= 7)) {
               if (GameAssets.gold >= this.shopPrices[selRow][selCol]) {
                  GameAssets.gold -= this.shopPrices[selRow][selCol];
                  this.goldSpent += this.shopPrices[selRow][selCol];
                  Achievements.booksOwned[selCol] = true;
                  Device.clearKeys();
                  DialogBox.showMessage("购买" + this.shopNames[selRow][selCol] + "成功！", -1);
                  GameProgress.saveProgress();
                  GameAssets.saveData();
               } else {
                  Device.clearKeys();
                  DialogBox.showMessage("购买失败,您的元宝不足！", -1);
               }
            } else {
               Achievements.equippedHook = (byte)this.shopLayout[selRow][selCol];
               GameAssets.saveData();
               Device.clearKeys();
               DialogBox.showMessage("您已成功装备" + this.shopNames[selRow][selCol], -1);
            }

            DialogBox.close();
         } else if (DialogBox.isCancelled()) {
            DialogBox.close();
         }
      } else {
         int key = Device.pressedKey;
         // A tap on the selected row 0 item acts as '5'. A tap elsewhere in row 0 selects that
         // column and resets the description.
         if (key >= 4096 && key <= 4112) {
            key -= 4096;
            if (key == selCol && selRow == 0) {
               key = 53;
            } else {
               selRow = 0;
               selCol = key;
               this.descLines = TextPager.split(this.shopDescs[selRow][selCol], '\n', 360);
               this.descScroll = this.descLines.length > 2 ? 26 * (this.descLines.length - 1) : 0;
               this.descY = 100;
               key = Device.NO_KEY;
            }
         }

         // While row 0 is selected on an item with id below 6, a tap here only changes the column.
         // Otherwise, a tap on the selected row 1 slot acts as '5', and any other tap moves to row
         // 1 at that column and resets the description.
         if (key >= 4352 && key <= 4608) {
            key -= 4352;
            if (selRow == 0 && this.shopLayout[selRow][selCol] < 6) {
               if (key != selCol) {
                  selCol = key;
                  key = Device.NO_KEY;
               } else {
                  key = 53;
               }
            } else if (key == selCol + (selRow - 1) * this.shopLayout[0].length && selRow != 0) {
               key = 53;
            } else {
               selRow = 1;
               selCol = key;
               this.descLines = TextPager.split(this.shopDescs[selRow][selCol], '\n', 360);
               this.descScroll = this.descLines.length > 2 ? 26 * (this.descLines.length - 1) : 0;
               this.descY = 100;
               key = Device.NO_KEY;
            }
         }

         switch(key) {
         case -7:
            // Confirmed purchases stay paid for. Returns to the map in classic mode or to the menu
            // in challenge mode.
            GameAssets.saveData();
            switch(GameAssets.mode) {
            case 0:
               this.requestState(13);
               break;
            case 1:
               this.requestState(2);
               break;
            default:
               break;
            }
            return;
         case -6:
            // Starts play. Classic mode resumes when resumePending is set and otherwise starts
            // level row * 10 + col. Challenge mode starts a challenge.
            switch(GameAssets.mode) {
            case 0:
               if (this.resumePending) {
                  this.resumePending = false;
                  this.assets.resumeLevel();
               } else {
                  this.assets.startLevel(selectedRow * 10 + selectedCol);
               }
               break;
            case 1:
               this.assets.startChallenge();
               break;
            default:
               break;
            }

            this.requestState(6);
            return;
         // Confirm: a book is refused in challenge mode or if already owned; otherwise a price
         // confirmation opens. An unlocked hook asks to equip. A locked hook shows the scene that
         // unlocks it, chosen by hook id in pairs 1-2, 3-4 and 5-6, and empty for other ids.
         case -5:
         case 53:
            if (selRow <= 0 && (this.shopLayout[selRow][selCol] >= 7 || this.shopLayout[selRow][selCol] < 0)) {
               if (GameAssets.isChallengeMode()) {
                  Device.clearKeys();
                  DialogBox.showMessage("购买失败,挑战模式不能购买鉴定书！", -1);
               } else if (Achievements.booksOwned[selCol]) {
                  Device.clearKeys();
                  DialogBox.showMessage("购买失败," + this.shopNames[selRow][selCol] + "不能重复购买！", -1);
               } else {
                  Device.clearKeys();
                  DialogBox.showConfirm("购买" + this.shopNames[selRow][selCol] + "需要花费" + this.shopPrices[selRow][selCol] + "元宝,是否确认购买?", "购买", "取消");
               }
            } else if (Achievements.hooksUnlocked[this.shopLayout[selRow][selCol]]) {
               Device.clearKeys();
               DialogBox.showConfirm("要装备" + this.shopNames[selRow][selCol] + "吗？", "装备", "取消");
            } else {
               Device.clearKeys();
               StringBuffer buffer = (new StringBuffer()).append(this.shopNames[selRow][selCol]).append("尚未解锁！\n");
               String sceneName;
               switch(this.shopLayout[selRow][selCol]) {
               case 1:
               case 2:
                  sceneName = "沉睡的遗迹";
                  break;
               case 3:
               case 4:
                  sceneName = "埃及金字塔";
                  break;
               case 5:
               case 6:
                  sceneName = "秦始皇陵墓";
                  break;
               default:
                  sceneName = "";
                  break;
               }

               DialogBox.showMessage(buffer.append(sceneName).append("场景通关后获得。").toString(), -1);
            }
            return;
         case -4:
         case 54:
            // Right and left wrap along the row, skipping -1 cells, then reset the description and
            // its slide.
            selCol = Device.nextIndex(selCol, this.shopLayout[selRow].length, true);

            while(this.shopLayout[selRow][selCol] == -1) {
               selCol = Device.nextIndex(selCol, this.shopLayout[selRow].length, true);
            }

            this.descLines = TextPager.split(this.shopDescs[selRow][selCol], '\n', 360);
            this.descScroll = this.descLines.length > 2 ? 26 * (this.descLines.length - 1) : 0;
            this.descY = 100;
            return;
         case -3:
         case 52:
            selCol = Device.prevIndex(selCol, this.shopLayout[selRow].length, true);

            while(this.shopLayout[selRow][selCol] == -1) {
               selCol = Device.prevIndex(selCol, this.shopLayout[selRow].length, true);
            }

            this.descLines = TextPager.split(this.shopDescs[selRow][selCol], '\n', 360);
            this.descScroll = this.descLines.length > 2 ? 26 * (this.descLines.length - 1) : 0;
            this.descY = 100;
            return;
         case -2:
         case 56:
            // Down moves to the next row, pulls the column back if the new row is shorter, and
            // keeps moving rows while the cell is -1.
            selRow = Device.nextIndex(selRow, this.shopLayout.length, true);
            if (selCol > this.shopLayout[selRow].length - 1) {
               selCol = Device.prevIndex(selCol, this.shopLayout[selRow].length, true);

               while(this.shopLayout[selRow][selCol] == -1) {
                  selCol = Device.prevIndex(selCol, this.shopLayout[selRow].length, true);
               }
            }

            while(this.shopLayout[selRow][selCol] == -1) {
               selRow = Device.nextIndex(selRow, this.shopLayout.length, true);
            }

            this.descLines = TextPager.split(this.shopDescs[selRow][selCol], '\n', 360);
            this.descScroll = this.descLines.length > 2 ? 26 * (this.descLines.length - 1) : 0;
            this.descY = 100;
            break;
         case -1:
         case 50:
            selRow = Device.prevIndex(selRow, this.shopLayout.length, true);

            while(this.shopLayout[selRow][selCol] == -1) {
               selRow = Device.prevIndex(selRow, this.shopLayout.length, true);
            }

            this.descLines = TextPager.split(this.shopDescs[selRow][selCol], '\n', 360);
            this.descScroll = this.descLines.length > 2 ? 26 * (this.descLines.length - 1) : 0;
            this.descY = 100;
            return;
         default:
            break;
         }

      }
   }

   /**
    * resume decides whether starting play resumes the current level or starts the selected one.
    * The shop is reached through loading.
    */
   public final void openShop(boolean resume) {
      this.resumePending = resume;
      this.requestState(14);
   }

   /**
    * The map and shop always load first. The menu loads only when leaving one of them, because
    * those loads free the menu's images.
    */
   private static boolean isTransitionState(int stateId) {
      switch(stateId) {
      case 2:
         return currentState == 13 || currentState == 14;
      case 13:
      case 14:
         return true;
      default:
         return false;
      }
   }

   /**
    * One loading step. loadIndex is the current loadPercent. Menu, map and shop switch on
    * loadIndex / 10, so each bucket runs once per load, requesting the images and animations
    * those screens draw later.
    */
   private void prepareScene(int loadIndex) {
      // Menu loading: bucket 2 opens the menu sprite if it is missing, bucket 6 requests all 75
      // images, and bucket 9 builds the animation if it is missing.
      switch(this.pendingScene) {
      case 2:
         switch(loadIndex / 10) {
         case 2:
            if (mainMenuSprite == null) {
               mainMenuSprite = new Archive("zmainmenu", 75, 75);
               mainMenuSprite.load();
               return;
            }
            break;
         case 6:
            for(int i = 0; i < 75; ++i) {
               mainMenuSprite.getImage(i);
            }
            return;
         case 9:
            if (this.menuData == null) {
               this.menuData = new AnimationPlayer(this, "zmenudata", 53);
            }
            break;
         default:
            break;
         }
         break;
      case 13:
         switch(loadIndex / 10) {
         case 2:
            // Map and shop loads first free the menu animation and the menu sprite images, then
            // call GameAssets.preloadResources.
            if (this.menuData != null) {
               this.menuData.release();
               this.menuData = null;
            }

            mainMenuSprite.releaseImages();
            GameAssets.preloadResources();
            break;
         case 3:
            if (this.particles != null) {
               this.particles.release();
            }

            // Each map load makes fresh particles and animations and restarts the effect counters.
            this.particles = new ParticleSystem();
            this.particles.setup(2, 4, 240, 200, 160, 100);
            this.bigMapData = new AnimationPlayer(this, "zbigmapdata", 31);
            this.effectData = new AnimationPlayer(this, "effects", 244);
            this.effectFrame = 0;
            this.effectCount = 0;
            break;
         case 4:
            // Buckets 4, 6 and 8 request the images the map draws, ahead of the first map frame.
            GameAssets.bigMapArchive.getImage(30);
            GameAssets.bigMapArchive.getImage(31);
            GameAssets.bigMapArchive.getImage(32);
            GameAssets.bigMapArchive.getImage(41);
            GameAssets.bigMapArchive.getImage(37);
            GameAssets.bigMapArchive.getImage(1);
            GameAssets.bigMapArchive.getImage(11);
            GameAssets.bigMapArchive.getImage(12);
            break;
         case 6:
            GameAssets.bigMapArchive.getImage(38);
            GameAssets.bigMapArchive.getImage(1);
            GameAssets.bigMapArchive.getImage(39);
            GameAssets.bigMapArchive.getImage(40);
            GameAssets.bigMapArchive.getImage(13);
            GameAssets.bigMapArchive.getImage(15);
            GameAssets.bigMapArchive.getImage(14);
            GameAssets.bigMapArchive.getDimmedImage(14, (byte)100);
            GameAssets.bigMapArchive.getImage(40);
            break;
         case 8:
            for(int i = 0; i < 5; ++i) {
               GameAssets.bigMapArchive.getImage(i + 16);
               GameAssets.bigMapArchive.getImage(4 + i % 5);
            }

            GameAssets.bigMapArchive.getImage(9);
            GameAssets.bigMapArchive.getImage(10);
            break;
         case 9:
            this.bigMapData.setFrame(0);
            // Steps through each scene's loop once: scene 0 sets frames 5..8 and scene 1 sets
            // frame 14.
            int frame = 0;

            for(int scene = 0; scene < 5; ++scene) {
               do {
                  this.bigMapData.setFrame(this.mapFrames[scene][0] + frame);
                  ++frame;
               } while(frame < this.mapFrames[scene][1]);

               frame = 0;
            }
            break;
         case 10:
            // The movie sprite is opened here for the map, and leaving the map frees it.
            try {
               this.movieSprite = new Archive("zmovie", 34, 34);
            } catch (Exception e) {
               e.printStackTrace();
            }

            if (this.movieSprite != null) {
               this.movieSprite.load();
            }
            break;
         default:
            break;
         }
         return;
      case 14:
         switch(loadIndex / 10) {
         case 2:
            if (this.menuData != null) {
               this.menuData.release();
               this.menuData = null;
            }

            mainMenuSprite.releaseImages();
            GameAssets.preloadResources();
            break;
         case 4:
            GameAssets.miscArchive.getImage(55);
            GameAssets.miscArchive.getImage(42);
            GameAssets.miscArchive.getImage(49);
            GameAssets.interfaceArchive.getImage(10);
            GameAssets.miscArchive.getImage(58);
            break;
         case 5:
            GameAssets.miscArchive.getImage(52);
            GameAssets.miscArchive.getImage(53);
            GameAssets.miscArchive.getImage(56);
            GameAssets.interfaceArchive.getImage(21);
            GameAssets.miscArchive.getImage(57);
            GameAssets.interfaceArchive.getImage(11);
            break;
         case 7:
            // The shop buckets request the frame pieces, then the background animation, then each
            // grid cell's icon in its owned or locked form.
            this.bigMapData = new AnimationPlayer(this, "zbigmapdata", 31);
            break;
         case 9:
            for(int row = 0; row < this.gridLayout.length; ++row) {
               for(int col = 0; col < this.gridLayout[row].length; ++col) {
                  if (this.gridLayout[row][col] != -1) {
                     if (row == 0) {
                        if (Achievements.booksOwned[col]) {
                           GameAssets.miscArchive.getDimmedImage(col + 43, (byte)100);
                        } else {
                           GameAssets.miscArchive.getImage(col + 43);
                        }

                        GameAssets.miscArchive.getImage(92);
                        GameAssets.miscArchive.getImage(49);
                        GameAssets.miscArchive.getImage(42);
                     } else {
                        GameAssets.miscArchive.getImage(50);
                        GameAssets.miscArchive.getImage(51);
                        if (Achievements.hooksUnlocked[this.gridLayout[row][col]]) {
                           GameAssets.hookArchive.getImage(iconOrder[this.gridLayout[row][col]] * 6);
                        } else {
                           GameAssets.hookArchive.getDimmedImage(iconOrder[this.gridLayout[row][col]] * 6, (byte)100);
                        }

                        if (Achievements.equippedHook == this.gridLayout[row][col]) {
                           GameAssets.interfaceArchive.getImage(19);
                        }
                     }
                  }
               }
            }
            break;
         default:
            break;
         }
         return;
      default:
         break;
      }

   }

   /**
    * Stores the target and queues the loading state. The loading paint later queues pendingScene.
    */
   public final void setPendingScene(int pendingScene) {
      this.pendingScene = pendingScene;
      this.requestState(9);
   }

   /**
    * Draws a 380 px wide panel: a translucent fill, the left cap, the middle tiles, a last tile
    * placed flush with the right cap, and the cap drawn with variant 2. With a 20 px cap and a 30
    * px tile, tiles is 12: eleven are drawn from x + 20, the last at x + 340, and the right cap at
    * x + 360.
    */
   public static void drawFrame(Graphics g, int x, int y, int color, int alpha) {
      Image edge = GameAssets.miscArchive.getImage(133);
      ScreenEffects.fillAlphaRect(x + 2, y + 2, 376, edge.getHeight() - 4, color, alpha);
      g.drawImage(edge, x, y, 16 | 4);
      GameAssets.miscArchive.getImage(134);
      int tiles = (380 - edge.getWidth()) / GameAssets.miscArchive.image.getWidth();
      int tileX = x + edge.getWidth();

      for(int i = 0; i < tiles - 1; ++i) {
         g.drawImage(GameAssets.miscArchive.image, tileX, y, 16 | 4);
         tileX += GameAssets.miscArchive.image.getWidth();
      }

      g.drawImage(GameAssets.miscArchive.image, x + 380 - (edge.getWidth() << 1), y, 16 | 4);
      Device.drawTransformed(edge, x + 380 - edge.getWidth(), y, 16 | 4, 2);
   }

   /**
    * Draws the outline as the text four times, 1 px left, right, up and down, then the main color
    * on top.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int mainColor, int outlineColor) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(mainColor);
      g.drawString(text, x, y, anchor);
   }

   /**
    * State 120 is queued directly, without the loading screen.
    */
   public final void showPurchase() {
      this.requestState(120);
   }

   private void openUrl() {
      try {
         STA.instance.platformRequest("http://g.3g.qq.com/g/s?aid=g_cp_adver&series=N73");
      } catch (Exception e) {
      }

   }

   /**
    * Draws one width-by-height cell of an image strip. The anchor places the clip box as drawImage
    * would, and the image is offset by srcX and srcY so that cell lands in the box. For
    * TOP|HCENTER at x 320 with width 93, clipX is 274, and srcY 54 shows the third 27 px row. The
    * clip is reset to the full 640x360 screen afterwards.
    */
   public static void drawAligned(Graphics g, Image image, int drawX, int drawY, int srcX, int srcY, int width, int height, int anchor) {
      int clipX = drawX;
      int clipY = drawY;
      if ((anchor & 8) == 8) {
         clipX = drawX - width;
      }

      if ((anchor & 32) == 32) {
         clipY = drawY - height;
      }

      if ((anchor & 1) == 1) {
         clipX -= width >> 1;
      }

      if ((anchor & 2) == 2) {
         clipY -= height >> 1;
      }

      g.setClip(clipX, clipY, width, height);
      g.drawImage(image, clipX - srcX, clipY - srcY, 16 | 4);
      g.setClip(0, 0, 640, 360);
   }
}
