/*
 * Drives the running vaisseaux_spatiaux sketch from JUnit by sending it synthetic mouse events and
 * polling its fields. start launches the sketch once, waits until more than two frames have been
 * drawn, then registers Frames so that queued tasks run on the sketch thread after each frame. The
 * job tests share that one sketch and run in name order, so each one begins with newRound, which
 * ends any round in play and clicks the start button again. The rule tests build their own Nodes,
 * Area2D and Alien objects to check collisions, scoring, list pruning and alien removal directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.event.MouseEvent;

/** The game's jobs, played with mouse events on one running sketch, then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VaisseauxSpatiauxTest {
  /**
   * Shared by every test, so aliens, lasers, score and pause flags carry over from one test to the
   * next.
   */
  static vaisseaux_spatiaux sketch;
  static final Frames frames = new Frames();

  /** The sketch calls post() after each frame. */
  public static class Frames {
    /**
     * A concurrent queue, because tasks are added on the JUnit thread while post drains them on
     * the sketch thread.
     */
    final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public void post() {
      // Polls until the queue is empty, so a task added while draining still runs in this same
      // call.
      for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
  }

  @BeforeClass
  public static void start() {
    sketch = new vaisseaux_spatiaux();
    PApplet.runSketch(new String[] {"vaisseaux_spatiaux"}, sketch);
    await(() -> sketch.frameCount > 2);
    sketch.registerMethod("post", frames);
  }

  static void await(BooleanSupplier condition) {
    // Waits at most 30 seconds and checks again every 5 ms; the condition is evaluated on the test
    // thread while the sketch thread changes the fields it reads.
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        // An interrupt while sleeping fails the test instead of being swallowed.
        throw new AssertionError(e);
      }
    }
  }

  /** Runs a task on the sketch's thread after a frame is drawn, and waits for it. */
  static void onSketch(Runnable task) {
    CountDownLatch done = new CountDownLatch(1);
    // The latch counts down only after the task has run on the sketch thread, so any result the
    // task writes into the caller's array is set when await returns.
    frames.tasks.add(() -> { task.run(); done.countDown(); });
    await(() -> done.getCount() == 0);
  }

  static void mouse(int action, float x, float y) {
    // Coordinates are truncated to int, so 650.7 is sent as 650; the event uses the left button
    // and a click count of 1.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0,
        (int) x, (int) y, PApplet.LEFT, 1));
  }

  static void click(float x, float y) {
    // The move comes first, so the press happens at the pointer position the move set.
    mouse(MouseEvent.MOVE, x, y);
    mouse(MouseEvent.PRESS, x, y);
  }

  /** An alien still above the ship's row, or null. */
  static vaisseaux_spatiaux.Alien alienAbove(float y) {
    for (vaisseaux_spatiaux.Node n : sketch.aliens.nodes) {
      vaisseaux_spatiaux.Alien a = (vaisseaux_spatiaux.Alien) n;
      // Skips aliens already marked toRemove and returns the first match in list order.
      if (!a.toRemove && a.y < y) return a;
    }
    return null;
  }

  /** Ends the round in play, if any, by steering the ship under an alien. */
  static void endRound() {
    await(() -> {
      vaisseaux_spatiaux.Alien a = alienAbove(sketch.player.y);
      // Re-aims on every poll at whichever alien is still above the ship, at y 700, until one
      // reaches the ship and pause becomes true; if no round is in play, it returns at once.
      if (!sketch.jeu.pause && a != null) mouse(MouseEvent.MOVE, a.x, 700);
      return sketch.jeu.pause;
    });
  }

  static void newRound() {
    endRound();
    // Clicks where the "Démarrer" button stands; job1 checks that spot's colour.
    click(650, 280);
    await(() -> !sketch.jeu.pause);
  }

  @Test
  public void job1StartShowsTheMenu() {
    assertEquals(1200, sketch.fond.width);
    assertTrue(sketch.playerImage.width > 0 && sketch.alienImage.width > 0 && sketch.laserImage.width > 0);
    assertTrue(sketch.jeu.pause);
    assertEquals(0, sketch.score);
    vaisseaux_spatiaux.Button collisions = (vaisseaux_spatiaux.Button) sketch.gui.nodes[0];
    assertEquals("Formes de collisions", collisions.textButton);
    assertEquals("Démarrer", sketch.startgame.textButton);
    assertFalse(sketch.startgame.pause);
    int[] seen = new int[1];
    onSketch(() -> seen[0] = sketch.get(605, 270));
    assertEquals(sketch.startgame.baseColor, seen[0]);
  }

  @Test
  public void job2StartARound() {
    sketch.score = 50;
    int before = sketch.millis();
    newRound();
    assertTrue(sketch.startgame.pause);
    assertFalse(sketch.pauseInDraw);
    assertEquals(0, sketch.score);
    // topA is reset on start, so its value is never earlier than the millis read before the click.
    assertTrue(sketch.topA >= before);
    // In play, a click where the hidden button stands only fires.
    sketch.score = 30;
    // Records the laser count before the press, so the await below detects the new shot.
    int count = sketch.lasers.nodes.length;
    mouse(MouseEvent.PRESS, 650, 280);
    await(() -> sketch.lasers.nodes.length > count);
    assertTrue(sketch.score >= 30);
  }

  @Test
  public void job3SteerStaysInsideTheWindow() {
    newRound();
    mouse(MouseEvent.MOVE, 400, 500);
    await(() -> sketch.player.x == 400);
    // The ship stays on row 750 whatever y the mouse has.
    assertEquals(750, sketch.player.y, 0);
    mouse(MouseEvent.MOVE, 3, 500);
    // The ship is clamped 20 px inside each edge: x 3 becomes 20 and x 1199 becomes 1180.
    await(() -> sketch.player.x == 20);
    mouse(MouseEvent.MOVE, 1199, 500);
    await(() -> sketch.player.x == 1180);
  }

  @Test
  public void job4AliensFallFromTheTop() {
    newRound();
    await(() -> alienAbove(0) != null);
    vaisseaux_spatiaux.Alien alien = alienAbove(0);
    float y = alien.y;
    await(() -> alien.y > y);
    // Falling aliens stay on a 10 px grid offset by 50, for example y -30 or 40.
    assertEquals(0, (alien.y + 50) % 10, 0);
    await(() -> sketch.aliens.nodes.length >= 2);
  }

  @Test
  public void job5ClickFiresALaser() {
    newRound();
    mouse(MouseEvent.MOVE, 300, 700);
    await(() -> sketch.player.x == 300);
    int count = sketch.lasers.nodes.length;
    mouse(MouseEvent.PRESS, 300, 700);
    await(() -> sketch.lasers.nodes.length == count + 1);
    vaisseaux_spatiaux.Sprite2D laser = (vaisseaux_spatiaux.Sprite2D) sketch.lasers.nodes[count];
    assertEquals(300, laser.x, 0);
    await(() -> laser.y < 700);
    // A laser climbs from 750 in steps of 10, so it is seen at 740, 730 and so on.
    assertEquals(0, (750 - laser.y) % 10, 0);
  }

  @Test
  public void job6LaserHitScores() {
    newRound();
    // An alien the ship can reach (it stops 20 px from either edge) and that no laser already in
    // flight, such as the one the "Démarrer" click fires, is under.
    vaisseaux_spatiaux.Alien[] aim = new vaisseaux_spatiaux.Alien[1];
    // Evaluated again on each poll; the assignment inside keeps the chosen alien in aim[0], and 40
    // px is the horizontal gap required from any laser still in flight.
    await(() -> (aim[0] = alienAbove(0)) != null && aim[0].x > 20 && aim[0].x < 1180
        && Arrays.stream(sketch.lasers.nodes).noneMatch(n -> !n.toRemove
            && Math.abs(((vaisseaux_spatiaux.Sprite2D) n).x - aim[0].x) < 40));
    vaisseaux_spatiaux.Alien alien = aim[0];
    mouse(MouseEvent.MOVE, alien.x, 700);
    // Compared with the truncated x, because mouse sends integer coordinates.
    await(() -> sketch.player.x == (int) alien.x);
    int score = sketch.score;
    int count = sketch.lasers.nodes.length;
    mouse(MouseEvent.PRESS, alien.x, 700);
    await(() -> alien.toRemove);
    vaisseaux_spatiaux.Node laser = sketch.lasers.nodes[count];
    assertTrue(laser.toRemove);
    // A single hit adds exactly 10 points.
    assertEquals(score + 10, sketch.score);
  }

  @Test
  public void job7AlienOnTheShipEndsTheRound() {
    newRound();
    mouse(MouseEvent.PRESS, 300, 700);
    endRound();
    assertFalse(sketch.startgame.pause);
    assertTrue(sketch.pauseInDraw);
    assertEquals(0, sketch.aliens.nodes.length);
    assertEquals(0, sketch.lasers.nodes.length);
    newRound();
    assertEquals(0, sketch.score);
    assertFalse(sketch.lasers.pause);
  }

  @Test
  public void job8CollisionShapesToggle() {
    newRound();
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Captures System.out with autoflush so the "clicEvent !" trace can be read; the finally block
    // restores the original stream.
    System.setOut(new PrintStream(printed, true));
    try {
      // Toggles the collision-shapes button, gui.nodes[0].
      click(100, 35);
      await(() -> sketch.pglobal.debug);
      int count = sketch.lasers.nodes.length;
      mouse(MouseEvent.PRESS, 300, 700);
      await(() -> printed.toString().contains("clicEvent !"));
      // The laser is 6 px wide: its circle of radius 10 is drawn beside it.
      float[] seen = new float[1];
      onSketch(() -> {
        vaisseaux_spatiaux.Sprite2D laser = (vaisseaux_spatiaux.Sprite2D) sketch.lasers.nodes[count];
        // Samples three pixels, 9 to 11 px right of the laser centre on its row, and keeps the
        // brightest of them.
        for (int dx = 9; dx <= 11; dx++) {
          seen[0] = Math.max(seen[0], sketch.brightness(sketch.get(Math.round(laser.x) + dx, Math.round(laser.y))));
        }
      });
      assertTrue(seen[0] > 100);
      click(100, 35);
      await(() -> !sketch.pglobal.debug);
      printed.reset();
      int after = sketch.lasers.nodes.length;
      mouse(MouseEvent.PRESS, 100, 700);
      await(() -> sketch.lasers.nodes.length > after);
      assertFalse(printed.toString().contains("clicEvent !"));
    } finally {
      System.setOut(out);
    }
  }

  @Test
  public void ruleCollideAtTheSumOfTheRadii() {
    // The radii add up to 30, so a centre distance of exactly 30 collides and 30.01 does not.
    assertTrue(sketch.new Area2D(0, 0, 20).collide(sketch.new Area2D(30, 0, 10)));
    assertFalse(sketch.new Area2D(0, 0, 20).collide(sketch.new Area2D(30.01f, 0, 10)));
  }

  @Test
  public void ruleHitScoresOnceAndRemovesBoth() {
    vaisseaux_spatiaux.Nodes aliens = sketch.new Nodes(), lasers = sketch.new Nodes();
    aliens.add(sketch.new Area2D(100, 100));
    lasers.add(sketch.new Area2D(100, 110, 10));
    lasers.add(sketch.new Area2D(100, 90, 10));
    int[] score = new int[1];
    onSketch(() -> {
      sketch.score = 0;
      // Runs between frames on the sketch thread, so score is reset, changed and read there
      // without a frame in between.
      sketch.new AlienBoum(aliens, lasers).run();
      score[0] = sketch.score;
    });
    assertEquals(10, score[0]);
    assertTrue(aliens.nodes[0].toRemove && lasers.nodes[0].toRemove);
    // The second laser also touches the alien but is left alone, so one alien gives one score.
    assertFalse(lasers.nodes[1].toRemove);
  }

  @Test
  public void ruleNodesDropRemovedOnesPastTen() {
    vaisseaux_spatiaux.Nodes nodes = sketch.new Nodes();
    for (int i = 0; i < 10; i++) nodes.add(sketch.new Node());
    // With only ten nodes, the node marked toRemove is kept; adding an eleventh makes run prune
    // it, which brings the list back to ten.
    nodes.nodes[0].toRemove = true;
    nodes.run();
    assertEquals(10, nodes.nodes.length);
    nodes.add(sketch.new Node());
    nodes.run();
    assertEquals(10, nodes.nodes.length);
    for (vaisseaux_spatiaux.Node n : nodes.nodes) assertFalse(n.toRemove);
  }

  @Test
  public void ruleAlienPastTheBottomIsDropped() {
    vaisseaux_spatiaux.Alien alien = sketch.new Alien(600, 900, 20, sketch.alienImage, sketch.player);
    boolean[] removed = new boolean[2];
    onSketch(() -> {
      // The first run leaves the alien below the ship in place; the second run marks it toRemove.
      alien.run();
      removed[0] = alien.toRemove;
      alien.run();
      removed[1] = alien.toRemove;
    });
    assertFalse(removed[0]);
    assertTrue(removed[1]);
  }
}
