/*
 * A Processing sketch for a vertical shooter: a tree of Node objects is stepped once per frame
 * when draw() calls engine.run(), and each Nodes container drops removed children and runs the
 * rest. setup() builds engine with jeu (aliens, lasers, player, shooter, collision checker) and
 * gui (two buttons); jeu starts paused until the start button is clicked. While pauseInDraw is
 * false, draw() adds an alien every intervalA milliseconds. Mouse presses go through Events to
 * every registered listener, and listeners register themselves on their first run. StartGame and
 * Alien switch between menu and play by changing shared fields such as pauseInDraw, score, topA
 * and the pause flags.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

// Jeu de tirs de vaisseaux spatiaux à la galaga

public class vaisseaux_spatiaux extends PApplet {

// Classes et méthodes

Nodes engine;

/**
 * Base of the scene tree: a parent Nodes skips children with toRemove set, and subclasses decide
 * what pause means; in debug mode, calling an unoverridden run or clicEvent ends the sketch.
 */
class Node {
  boolean toRemove = false;
  boolean pause = false;
  void run() {
    if (pglobal.debug) {
      println("Méthode run() appelée sur Node : non redéfinie !");
      exit();
    }
  }
  void clicEvent(float mx, float my) {
    if (pglobal.debug) {
      println("Méthode runClic(" + mx + "," + my + ") appelée sur Node : non redéfinie !");
      exit();
    }
  }
}

class Nodes extends Node {
  Node[] nodes = new Node[0];
  
  void add(Node node) {
    nodes = (Node[]) append(nodes, node);
  }
  
  /**
   * A paused container runs none of its children, so they neither move nor draw.
   */
  void run() {
    if (!pause) {
      // Délestage de la liste
      if (nodes.length > 10) {
        Node[] nodes2 = nodes;
        nodes = new Node[0];
        for (int i = 0 ; i < nodes2.length ; i++) {
          if (!nodes2[i].toRemove) nodes = (Node[]) append(nodes, nodes2[i]);
        }
      } 
      
      // Fonctionnement
      if (nodes.length != 0) {
        for (int i = 0 ; i < nodes.length ; i++) {
          if (!nodes[i].toRemove) nodes[i].run();
        }
      }
    }
  }
}

class Node2D extends Node {
  float x, y;
  Node2D(float x, float y) {
      this.x = x;
      this.y = y; 
  }
}

class Area2D extends Node2D {
  float shapeRadius;
  Area2D(float x, float y) {
    super(x,y);
    shapeRadius = 20;
  }
  Area2D(float x, float y, float radius) {
    super(x,y);
    shapeRadius = radius;
  }
  
  /**
   * Circle test, edges included: radii 20 and 10 with centres 30 apart count as a hit.
   */
  boolean collide(Area2D other) {
    if (dist(x,y,other.x,other.y) <= shapeRadius + other.shapeRadius) return true;
    return false;
  }
  
  void run() {
    if (!pause) {
      display();
      if (pglobal.debug) {
        noFill();
        stroke(255);
        circle(x,y,2*shapeRadius);
      }
    }
  }
  
  void display() {}
}

class Sprite2D extends Area2D {
  float vx;
  float vy;
  
  Sprite2D(float x, float y) {
    super(x,y);
    vx = 0;
    vy = 0;
  }
  Sprite2D(float x, float y, float radius) {
    super(x,y,radius);
    vx = 0;
    vy = 0;
  }
  
  /**
   * Position advances on every call even when pause is set, because only the drawing in Area2D.run
   * checks pause.
   */
  void run() {
    // Applique la vélocité
    x += vx;
    y += vy;
    
    super.run();
  }
}

class Button extends Node2D {
  float dx, dy;
  String textButton;
  boolean toInit = true;
  
  Button(float x, float y, float dx, float dy, String t) {
    super(x,y);
    this.dx = dx;
    this.dy = dy;
    textButton = t;
  }
  
  int baseColor = color(57, 99, 170);
  int overColor = color(174, 90, 193);
  
  /**
   * Inclusive rectangle from (x, y) to (x+dx, y+dy).
   */
  boolean mOver(float mx, float my) {
    if ((mx >= x) && (mx <= x + dx) && (my >= y) && (my <= y + dy))
      return true;
    return false;
  }
  
  void display() {
    rectMode(CORNER);
    if (mOver(mouseX, mouseY))
      fill(overColor);
    else
      fill(baseColor);
    noStroke();
    rect(x, y, dx, dy); 
    textAlign(CENTER, CENTER);
    fill(0);
    textSize(pglobal.theTextSize);
    text(textButton, x + dx/2, y + dy/2);
  }
  
  void run() {
    // Registration is deferred to the first run, so a button gets clicks only once its parent has
    // run it unpaused.
    if (toInit) {
      events.listeningClicEvents(this);
      toInit = false;
    }
    if (!pause) display();
  }
    
  void clicEvent(float mx, float my) {
    if (!pause && mOver(mx,my)) {
      action();
    }
  }
    
  void action() {
    println("Méthode action() dans Button non redéfinie !");
    exit();
  }
}

class SpriteImage extends Sprite2D {
  PImage image;
  float scale;
  
  SpriteImage(float x, float y, float radius, PImage image) {
    super(x,y,radius);
    this.image = image;
    scale = 1.0f;
  }
  
  void display() {
    imageMode(CENTER);
    // Note. On suppose, par défaut, que l'image aura été bien redimensionnée sur ses proportions.
    image(image, x, y, image.width * scale, image.height * scale);
  }
}

/**
 * Generic pairwise test between two containers; subclasses override action to react to each
 * overlapping pair.
 */
class Collisions extends Node {
  Nodes nodes1, nodes2;
  
  Collisions(Nodes nodes1, Nodes nodes2) {
    this.nodes1 = nodes1;
    this.nodes2 = nodes2;
  }
  
  void run() {
    // Every child of both lists must be an Area2D for these casts. Each pair is tested, giving n1
    // × n2 checks per frame.
    for (int i = 0 ; i < nodes1.nodes.length ; i++) { 
      Area2D n1 = (Area2D) nodes1.nodes[i];
      for (int j = 0 ; j < nodes2.nodes.length ; j++) { 
        Area2D n2 = (Area2D) nodes2.nodes[j];
        if (!n1.toRemove && !n2.toRemove && n1.collide(n2)) {
          action(n1,n2);
        }
      }
    } 
  }
  
  void action(Area2D n1, Area2D n2) {
    println("action() dans Collisions non redéfini !");
    exit();
  }
}

// Autres variables

Nodes jeu, aliens, lasers, gui;
PImage playerImage;
Player player;
PImage alienImage;
float alienRadius;
int topA, nowA, intervalA;
PImage laserImage;
Tirs tirs;
int score = 0;

// Fond
PImage fond;

// Classe contenant les variables globales
class PGlobal {
  boolean debug;
  PFont font;
  int theTextSize;
  PGlobal() {
    debug = false;
    theTextSize = 18;
  }
}

PGlobal pglobal = new PGlobal();

// Classe des écouteurs d'évènements
class Events {
  Node[] clicEvents = new Node[0];
  void listeningClicEvents(Node node) {
    clicEvents = (Node[]) append(clicEvents, node);
  }
  /**
   * Every listener is called whatever its parent's state, so each one checks its own pause flag.
   */
  void clicEvent(float mx, float my) {
    if (pglobal.debug) println("clicEvent !");
    if (clicEvents.length != 0) {
      for (int i=0 ; i<clicEvents.length ; i++) {
        clicEvents[i].clicEvent(mx,my);
      }
    }
  }
}

Events events = new Events();

public void mousePressed() {
  events.clicEvent(mouseX, mouseY);
}

// Classe du joueur
class Player extends SpriteImage {
  Player(float x, float y, float radius, PImage image) {
    super(x,y,radius,image);
  }
  /**
   * The ship follows the mouse horizontally and is clamped by half its scaled width; with a scaled
   * width of 60 on the 1200-pixel window, x stays within 30 to 1170.
   */
  void run() {
    x = mouseX;
    // Pour ne pas sortir de l'écran à gauche
    if (x < image.width * scale/2) x = image.width * scale/2;
    // Pour ne pas sortir de l'écran à droite
    if (x > width - image.width * scale/2) x = width - image.width * scale/2;
    super.run();
  }
}

// Classe des tirs joueurs
class Tirs extends Node {
  /**
   * Tirs registers for clicks only when jeu first runs it, which means after the game has been
   * started.
   */
  boolean toInit = true;
  Tirs() {
    super();
  }
  
  void run() {
    if (toInit) {
      events.listeningClicEvents(this);
      toInit=false;
    }
  }

  void clicEvent(float mx, float my) {
    // Any click while playing fires a laser from the player's position, moving up 10 pixels per frame.
    if (lasers.pause) return;
    SpriteImage laser = new SpriteImage(player.x, player.y, 10, laserImage);
    laser.vy = -10;
    lasers.add(laser);
  }
}

// Classe du vaisseau ennemi
class Alien extends SpriteImage {
  SpriteImage player;
  
  /**
   * Aliens fall 10 pixels per frame and are drawn at half size.
   */
  Alien(float x, float y, float radius, PImage image, SpriteImage player) {
    super(x,y,radius,image);
    vy = 10;
    scale = 0.5f;
    this.player = player;
  }
  
  void run() {
    // Suppression s'il sort de l'écran
    if (y > height + 100) toRemove = true;
    // Collision avec le joueur
    if (collide(player)) {
      player.pause = true;
      toRemove = true;
      pauseInDraw = true;
      jeu.pause = true;
      startgame.pause = false;
      aliens.nodes = new Node[0];
      lasers.pause = true;
      lasers.nodes = new Node[0];
    }
    
    super.run();
  }
}

class AlienBoum extends Collisions {
  AlienBoum(Nodes nodes1, Nodes nodes2) {
    super(nodes1, nodes2);
  }
  
  /**
   * Both objects are flagged at once, and Collisions.run skips flagged nodes, so a laser can score
   * at most once per frame.
   */
  void action(Area2D n1, Area2D n2) {
    n1.toRemove = true;
    n2.toRemove = true;
    score+=10;
  }
}

class boutonCollisions extends Button {
  boutonCollisions(float x, float y, float dx, float dy, String t) {
    super(x, y, dx, dy, t);
  }
  
  /**
   * Toggles debug, which draws collision circles and makes unoverridden Node methods end the
   * sketch.
   */
  void action() {
    if (pglobal.debug) pglobal.debug = false;
    else pglobal.debug = true;
  }
}

boolean pauseInDraw=true;

class StartGame extends Button {
  StartGame(float x, float y, float dx, float dy, String t) {
    super(x,y,dx,dy,t);
  }
  
  /**
   * Resetting topA makes the first alien appear intervalA (500 ms) after the click; the button
   * hides itself by setting its own pause.
   */
  void action() {
    jeu.pause = false;
    pause = true;
    topA = millis();
    pauseInDraw = false;
    lasers.pause = false;
    score = 0;
    player.pause = false;
  }
   
}

class Explosion extends SpriteImage {
  PImage[] images = new PImage[0];
  int index = 0;
  
  Explosion(float x, float y, float radius, PImage image) {
    super(x,y,radius,image);
  }
  void addImage(PImage image) {
     images = (PImage[]) append(images, image);
  }
  
  /**
   * With 3 frames the images shown are 0, 1, 2, then 2 again, because the wrap step resets index
   * without loading a new image, then 1, 2, 2 and so on.
   */
  void run() {
   if (index >= images.length) index=0;
   else image = images[index];
   
   super.run();
   
   index++;
  }
  
}



public void setup() {
  
  // ***** *********** ****** //
  // ***** ARCHITECTURE ****** //
  // ***** *********** ****** //

  engine = new Nodes();
  jeu = new Nodes();
  aliens = new Nodes();
  lasers = new Nodes();
  gui = new Nodes();
  
  // Moteur 
  engine.add(jeu);
  // Children run in insertion order, so AlienBoum, added after aliens and lasers, tests positions
  // that have already moved this frame, and gui draws on top of the game.
  jeu.add(aliens);
  jeu.add(lasers);
  engine.add(gui);
  
  jeu.pause = true;
  
  // Player
  playerImage = loadImage("playerShip.png");
  // x starts at 0 but is replaced by mouseX on every run.
  player = new Player(0, height - 50, 20, playerImage); 
  player.scale = 0.5f;
  jeu.add(player);
  
  // Aliens
  alienRadius = 20;
  alienImage = loadImage("spaceShip.png");
  topA = 0;
  intervalA = 500;
  nowA = 0;
  
  // Lasers
  laserImage = loadImage("laser.png");
  tirs = new Tirs();
  jeu.add(tirs);
  
  // Vaisseau aliens et lasers
  jeu.add(new AlienBoum(aliens, lasers));
  
  // Chargement de la font
  pglobal.font = createFont("ZeroCool.ttf",32);
  textFont(pglobal.font);
  
  // Chargement du fond  
  fond = loadImage("fond.png");
  // Scaling the background to the window size is needed for background(fond), which takes an image
  // only at the window's exact size.
  fond.resize(width, height);
  
  // Ajout d'un boutton
  gui.add(new boutonCollisions(10, 20, 220, 30, "Formes de collisions"));
  
  startgame = new StartGame(width/2,height/3,100,30,"Démarrer");
  gui.add(startgame);
}

StartGame startgame;

public void draw() {
  background(fond);
  
  // Apparition des alliens en haut
  if (!pauseInDraw) {
    nowA = millis();
    // Spawning uses elapsed milliseconds, so the rate does not depend on the frame rate.
    if (nowA - topA > intervalA) {
      topA = nowA;
      aliens.add(new Alien(random(width), -50, alienRadius, alienImage, player));
    }
  }  
  
  // Mise en route du moteur
  engine.run();
  // Prints the alien count on every frame.
  println(aliens.nodes.length);
  
  // Affichage du score
  fill(255);
  textSize(30);
  // Drawn after engine.run() so the score stays above the sprites.
  text("Score : "+score, width-180, 30);
}

public void settings() {
  // Processing needs size() in settings() when the sketch runs outside its editor.
  size(1200, 800);
}

public static void main(String[] passedArgs) {
  // PApplet.main launches the sketch by its class name, and any extra arguments are appended after
  // it.
  String[] appletArgs = {"vaisseaux_spatiaux"};
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
