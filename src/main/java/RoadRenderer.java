/*
 * Turns the terrain's segment list into a drawable race track and draws each frame of the race
 * view over a scrolling 2D sky. buildTrack lays out a world position, heading and smoothed
 * curvature for every segment. rebuild reads those arrays, places a nine-vertex cross-section ring
 * at each segment, and packs six rings plus the next segment's ring into each chunk's vertex
 * buffer. It also records, for every chunk, the range of chunks to draw around it. Each frame,
 * advance steps particles, camera easing and car effects in 20 ms ticks, then render picks a
 * camera from the game state, paints the sky, and draws the chunk range with its sprites, the cars
 * and the particles through Scene3D. setTheme must run before bind, and clearSprites before
 * queueSprite, because the later calls index arrays that the earlier ones set up.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Track/sky renderer plus per-chunk sprite queue.
 */
public final class RoadRenderer {
    /**
     * When true, drawCars also draws a marker at every host debug point and shows only the first
     * car.
     */
    public static boolean showDebug = false;

    /**
     * Set by start once terrain exists and cleared at the top of rebuild; paintOverlay draws
     * nothing while it is false.
     */
    private boolean initialized = false;

    /**
     * Created and loaded in the constructor, reset on bind, stepped once per tick in advance, and
     * applied to each car in drawCars.
     */
    private CarEffects effects;
    /**
     * Ramps between 0 and 1 with host speed; drawCars hands it to the effects and emits the effect
     * quad only above 0.05.
     */
    private float dustIntensity;
    /**
     * Eased toward +0.28 while accelerating, -0.28 while braking and 0 otherwise, then passed to
     * effects.applyTilt for every car body.
     */
    private float tilt;

    /**
     * Only emitParticles increments this.
     */
    public int frameCount;

    // -------------------------------------------------------------------
    // Track geometry: 76 chunks (each covers 6 segments)
    // -------------------------------------------------------------------

    private int chunkCount;
    /**
     * Three floats (x, y, z) per chunk, so 76 chunks need 228 entries; written by buildChunk.
     */
    private float[] chunkCenter, chunkMin, chunkMax;
    /**
     * Scratch space for one transformed ring: four floats per vertex, matching the template
     * arrays, so Transform.transform can work on them in place.
     */
    private float[] worldVerts, worldNormals;
    /**
     * Three colour bytes per ring vertex, rebuilt by transformChunk for every segment.
     */
    private byte[] vertexColors;
    /**
     * One vertex buffer, position array and colour array per chunk, allocated once in initGeometry
     * and refilled on every rebuild.
     */
    private VertexBuffer[] chunkBuffers;
    private VertexArray[] chunkPositions;
    private VertexArray[] chunkColors;
    private Appearance appearance;
    /**
     * Fourteen strip layouts, selected per chunk through chunkStripType; entries 6 and 13 are
     * null, and a null entry makes drawSegments skip the chunk.
     */
    private IndexBuffer[] indexBuffers;
    /**
     * Index into indexBuffers for each chunk, taken from countSetBits of that chunk's gap mask.
     */
    private byte[] chunkStripType;

    // Intermediate buffers for accumulating chunk geometry (6 segments → 1 chunk)
    private float[] chunkVerts;
    /**
     * Chunk positions quantised to shorts around the chunk centre; buildChunk gives the buffer the
     * matching scale and bias.
     */
    private short[] chunkShortPos;
    /**
     * Colours for the seven rings of the chunk being assembled, laid out in the same order as
     * chunkVerts.
     */
    private byte[] chunkRgb;

    /**
     * Supplies car segments, distances, heights, speed and input flags; bind also stores this
     * renderer back into it.
     */
    private RaceState host;

    /**
     * Cross-section ring of nine vertices in x, y, z, w order, with w = 1 so the segment transform
     * translates them. Every vertex has y = 0, so the ring lies across the segment's local y axis,
     * and the three-vertex groups {0,1,2}, {3,4,5} and {6,7,8} each become one tube in
     * buildTriangleStrip.
     */
    private static final float[] bodyVerts = new float[] {
        -80,0,0,1, -68,0,-8,1, -92,0,-8,1,
         80,0,0,1,  92,0,-8,1,  68,0,-8,1, 0,0,-64,1, 18.4f,0,-76,1, -18.4f,0,-76,1
    };
    /**
     * One normal per ring vertex with w = 0, so Transform.transform rotates these but never moves
     * them.
     */
    private static final float[] bodyNormals = new float[] {
         0,0,1,0, 1,0,0,0, -1,0,0,0,
         0,0,1,0, 1,0,0,0, -1,0,0,0, 0,0,1,0, 1,0,0,0, -1,0,0,0
    };
    private static final float[] normals = bodyNormals;
    /**
     * 36 floats over 4 per vertex gives 9 vertices per ring; every ring buffer and strip offset in
     * this class is sized from it.
     */
    private static final int vertexCount = bodyVerts.length >> 2;

    // -------------------------------------------------------------------
    // Player camera / sky state
    // -------------------------------------------------------------------

    private int cameraMode;
    /**
     * Milliseconds spent in the current camera mode, advanced 20 per tick and zeroed by
     * setCameraMode.
     */
    private int modeTime;
    /**
     * Segment seven past the player when the mode was chosen, clamped to the last segment;
     * followTrack keeps the camera eye there while the car moves on.
     */
    private int focusIndex;

    /**
     * Eased toward a speed-dependent target by updateCameraSmoothing; state 1 passes it to
     * setCameraPose as the yaw argument.
     */
    private float cameraDistance;
    /**
     * Eased toward the negated heading two segments past the player and added to every
     * setCameraPose yaw.
     */
    private float cameraYawOffset;
    /**
     * Camera heading in degrees, set by setCameraPose and followTrack; drawSky doubles it to
     * scroll the horizon and sky sprites in pixels.
     */
    private float heading;

    /**
     * Eight sky sprites: x offset, image slot and y offset from the horizon line. These are
     * static, so every instance shares them and setTheme rebuilds them.
     */
    private static int[] skyX, skyLayer, skyY;
    private static Image[] skyImages;

    /**
     * Image resource ids per theme; only theme 1 lists two, and its second image becomes sky
     * sprite 0.
     */
    private static final int[][] skyImageIds = new int[][] {
        { 65550 }, { 65551, 65552 }, { 65550 }
    };
    /**
     * Horizon line per theme, in 128ths of screen height: on a 320-pixel screen theme 0 gives 122
     * * 320 >> 7 = 305.
     */
    private static final int[] horizonY = new int[] { 122, 128, 135 };

    // Scene models and the per-car node copies made from them
    private Model[] carBodies = new Model[3];
    /**
     * Per-theme model, also used for the other cars' bodies, for spark particles and for debug
     * markers.
     */
    private Model[] trackNodes = new Model[3];
    private Model[] wheelNodes = new Model[2];
    private Model[] wheelSpokes = new Model[2];
    /**
     * Flame particle kinds 1 to 4 map to entries kind - 1.
     */
    private Model[] flameNodes = new Model[4];
    /**
     * Four per-car copies each of a body and two attachments, rebuilt and registered with Scene3D
     * by createCarNodes.
     */
    private Model[] carNodes = new Model[4];
    private Model[] hubNodes = new Model[4];
    private Model[] extraNodes = new Model[4];

    /**
     * Starts at -1 so the first setTheme call always loads images. Any method that indexes theme
     * arrays needs setTheme to have run first.
     */
    private int themeIndex = -1;
    private Image horizonImage;

    /**
     * Tint applied to the track's vertex colours in transformChunk. Despite the name, drawSky does
     * not read these.
     */
    private int skyR, skyG, skyB;

    private static final int[] themeImageIds = new int[] { 65547, 65548, 65549 };
    /**
     * The four theme tables are indexed by themeIndex and need one entry per theme, three here.
     */
    public static final int[] themeSkyColor = new int[] { 0x82B3F5, 0x424169, 0x82B3F5 };
    private static final int[] themeGroundColor = new int[] { 0xFBB266, 0x4E325C, 0x71A3ED };
    private static final int[] themeTint = new int[] { 0xC9AD0C, 0xFFFF1F, 0xFF3829 };

    // -------------------------------------------------------------------
    // Track path derived from terrain
    // -------------------------------------------------------------------

    private int segmentCount;
    /**
     * World position of each segment's start, filled by buildTrack up to segmentCount entries of
     * 450.
     */
    public float[] trackX, trackZ;
    /**
     * After buildTrack this is the very array Terrain.segmentHeading, so any later change there
     * shows up here.
     */
    public short[] trackHeading;
    /**
     * Per-segment roll in degrees, clamped to ±45 and then smoothed; used as the rotation about
     * the local y axis for track and cars.
     */
    private short[] trackCurvature;
    private short[] trackSmoothCurv;

    /**
     * For each chunk, the half-open range [first, last) of chunks that drawSegments renders around
     * it.
     */
    private short[] chunkFirst = new short[76];
    private short[] chunkLast = new short[76];
    /**
     * Per-chunk sprite lists; stays null until clearSprites, and chunks without sprites keep a
     * null entry.
     */
    private Model[][] chunkSprites = null;

    /**
     * Milliseconds not yet consumed by 20 ms ticks, kept between 0 and 100 by advance.
     */
    public int timeAccum = 0;

    // -------------------------------------------------------------------
    // Particle system (kind 0 = spark, kinds 1-4 = tail flame)
    // -------------------------------------------------------------------
    private int particleHead = 0;
    /**
     * A ring of twelve slots: particleHead is the next slot to write, so a new particle overwrites
     * the oldest one even if it is still alive.
     */
    private float[] particleX = new float[12];
    private float[] particleY = new float[12];
    private float[] particleZ = new float[12];
    private float[] particleVx = new float[12];
    private float[] particleVy = new float[12];
    private float[] particleVz = new float[12];
    /**
     * Remaining life in milliseconds: it starts at 2000 and drops by 20 per tick, so a particle
     * lasts 100 ticks.
     */
    private int[] particleLife = new int[12];
    private byte[] particleKind = new byte[12];

    // -------------------------------------------------------------------
    // Sprite queue for current batch
    // -------------------------------------------------------------------
    private int lastSpriteCell = -1;
    private Vector spriteQueue = new Vector();

    /**
     * Intro camera per theme: start distance, start yaw, start elevation and start sideways
     * offset, all blended toward the race pose over three seconds in chooseCameraMode.
     */
    private static final int[] themeSpeed  = new int[] { 300, 1000, 1000 };
    private static final int[] themeAngle  = new int[] { 0, 45, 60 };
    private static final int[] themeCamZ   = new int[] { 180, 800, -800 };
    private static final int[] themeCamY   = new int[] { 1200, 200, 300 };

    /**
     * Set by aimAtSegment for the current frame so render draws around focusSegment instead of
     * around the player.
     */
    private boolean cameraOverride;

    // -------------------------------------------------------------------
    // Chunk building progress
    // -------------------------------------------------------------------
    private int focusSegment;
    /**
     * Slot 0 to 5 of the next ring inside the chunk being assembled.
     */
    private int chunkPhase;
    /**
     * Number of chunks whose six rings are complete. Each chunk is uploaded one segment later,
     * once its closing ring is known.
     */
    private int chunksBuilt;
    /**
     * One bit per ring slot, set when that segment is a gap; buildChunk turns it into a strip
     * layout.
     */
    private int chunkMask;

    /**
     * The tint is refreshed on every call, even for the current theme, while images and sky
     * sprites load only when the theme changes. For example, tint 0xC9AD0C splits into 201, 173
     * and 12.
     */
    public final void setTheme(int i) {
        int fogCol = themeTint[i];
        skyR = fogCol >> 16 & 255;
        skyG = fogCol >> 8 & 255;
        skyB = fogCol >> 0 & 255;
        if (i != themeIndex) {
            themeIndex = i;
            horizonImage = GameView.loadImage(themeImageIds[themeIndex]);
            // These arrays are static, so a new theme replaces the sky layout for every instance.
            skyX = new int[8];
            skyLayer = new int[8];
            skyY = new int[8];
            skyImages = new Image[skyImageIds[i].length];
            for (int j = 0; j < skyImageIds[i].length; j++)
                skyImages[j] = GameView.loadImage(skyImageIds[i][j]);
            for (int j = 0; j < 8; j++) {
                // Only a theme whose second sky image loaded puts that image in slot 0 at x 0, 130
                // pixels above the horizon line. All other slots use image 0.
                if (j == 0 && skyImageIds[i].length > 1 && skyImages[1] != null) {
                    skyX[j] = 0;
                    skyLayer[j] = 1;
                    skyY[j] = -130;
                } else {
                    skyX[j] = Random.nextInt() % 500;
                    skyLayer[j] = 0;
                    // Math.abs of a remainder by 20 is 0 to 19, so these sprites sit 105 to 124
                    // pixels above the horizon line.
                    skyY[j] = -105 - Math.abs(Random.nextInt() % 20);
                }
            }
        }
    }

    // -------------------------------------------------------------------
    // Particle emission / update / render
    // -------------------------------------------------------------------

    public final void emitParticles(int perpOffset, int verticalLift, int segment,
                                    int trailCount, boolean spawnSpark, int flags) {
        // Counts calls to this method, not rendered frames.
        frameCount++;
        short hdg = trackHeading[segment];
        // The two lookups are taken 90 degrees apart and divided by 1024, giving the pair of
        // direction fractions that every position calculation in this class uses.
        float fwdFrac = Random.sin(hdg, 1024) / 1024.0f;
        float rightFrac = Random.sin(hdg + 90, 1024) / 1024.0f;
        // 0.001953125 is 1/512 and converts fixed-point values to world units. This is the
        // distance past the segment start: 5120 against a segment start of 4096 gives 2 units.
        float lateralOffset = perpOffset * 0.001953125f - Terrain.segmentDistance[segment] * 0.001953125f;
        float px = trackX[segment] + fwdFrac * lateralOffset;
        float py = trackZ[segment] + rightFrac * lateralOffset;
        float pz = -verticalLift * 0.001953125f;

        if (spawnSpark) {
            int idx = particleHead;
            particleX[idx] = px;
            particleY[idx] = py;
            particleZ[idx] = pz;
            particleLife[idx] = 2000;
            // (nextInt & 4) is 0 or 4, so the jitter added to the 40-unit heading velocity is -8
            // or -4.
            particleVx[idx] = (Random.nextInt() & 4) - 8 + 40 * fwdFrac;
            particleVy[idx] = (Random.nextInt() & 4) - 8 + 40 * rightFrac;
            particleVz[idx] = 40.0f;
            particleKind[idx] = 0;
            particleHead = (particleHead + 1) % 12;
        }

        // Trail particle i sits 50 * (i + 1) units to the side and 125 + 50 * i units up in z from
        // the emit point. Flag bit 0 moves its kind from 1 + i to 3 + i, which chooses
        // flameNodes[kind - 1].
        for (int i = 0; i < trailCount; i++) {
            int idx = particleHead;
            particleX[idx] = px - 50.0f * rightFrac * (i + 1);
            particleY[idx] = py + 50.0f * fwdFrac * (i + 1);
            particleZ[idx] = pz + 125.0f + 50 * i;
            particleLife[idx] = 2000;
            particleVx[idx] = fwdFrac;
            particleVy[idx] = rightFrac;
            particleVz[idx] = -8.0f;
            if ((flags & 1) == 0) {
                particleKind[idx] = (byte)(1 + i);
            } else {
                particleKind[idx] = (byte)(3 + i);
            }
            particleHead = (particleHead + 1) % 12;
        }
    }

    /**
     * Runs once per 20 ms tick from advance. Only sparks accelerate, losing 1.6 of z velocity per
     * tick; flames keep drifting at their initial velocity.
     */
    private void updateParticles() {
        for (int i = 0; i < 12; i++) {
            if (particleLife[i] <= 0) continue;
            if (particleKind[i] == 0) {
                particleVz[i] -= 1.6f;
            }
            particleX[i] += particleVx[i];
            particleY[i] += particleVy[i];
            particleZ[i] += particleVz[i];
            particleLife[i] -= 20;
        }
    }

    private void drawParticles() {
        for (int i = 0; i < 12; i++) {
            if (particleLife[i] <= 0) continue;
            float px = particleX[i];
            float py = particleY[i];
            float pz = particleZ[i];

            if (particleKind[i] == 0) {
                // A spark spins from 3 turns to 0 as its life runs out.
                float turns = 3.0f * particleLife[i] / 2000.0f;
                // Sparks reuse the theme's model. Translating up 40, rotating and translating back
                // down makes it spin about a point 40 units above the particle, and the rotation
                // axis varies with the slot index so sparks differ.
                Model root = trackNodes[themeIndex];
                root.resetTransform();
                root.translate(px, py, pz + 40.0f);
                root.rotate(turns, 0.3f, -1.4f + i * 0.4f, (i & 1) * 0.6f);
                root.translate(0.0f, 0.0f, -40.0f);
                root.render();
            } else {
                Model flame = flameNodes[particleKind[i] - 1];
                // The rocking angle follows remaining life and slot index, so each flame sways out
                // of step with its neighbours; the model is drawn at double size.
                float spin = 0.15f * (float) Math.sin(
                        2 * i + 6.0f * particleLife[i] / 2000.0f + 1.0);
                flame.resetTransform();
                flame.translate(px, py, pz);
                flame.rotate(spin, 1.0f, 0.0f, 0.0f);
                flame.scale(2.0f, 2.0f, 2.0f);
                flame.render();
            }
        }
    }

    // -------------------------------------------------------------------
    // Car node builder
    // -------------------------------------------------------------------

    private void createCarNodes() {
        // Clears every Scene3D node and then adds twelve. Car 0 gets the theme's player body and
        // cars 1 to 3 the theme's other model, while the attachments alternate between two models
        // by i & 1.
        Scene3D.clearNodes();
        for (int i = 0; i < carNodes.length; i++) {
            Model body = (i == 0) ? carBodies[themeIndex] : trackNodes[themeIndex];
            carNodes[i] = body.duplicate();
            Scene3D.addNode(carNodes[i]);
            hubNodes[i] = wheelNodes[i & 1].duplicate();
            Scene3D.addNode(hubNodes[i]);
            extraNodes[i] = wheelSpokes[i & 1].duplicate();
            Scene3D.addNode(extraNodes[i]);
        }
    }

    /**
     * Needs setTheme first, because createCarNodes indexes models by themeIndex. Playback and
     * camera state are reset before the nodes are rebuilt.
     */
    public final void bind(RaceState host) {
        this.host = host;
        this.host.renderer = this;
        resetPlayback();
        createCarNodes();
        effects.reset();
    }

    // -------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------

    public RoadRenderer() {
        // The effects are created and loaded first, then scratch buffers sized from the
        // nine-vertex ring.
        Scene3D.setViewport(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
        this.effects = new CarEffects();
        this.effects.init();
        this.effects.loadResources();
        this.worldVerts = new float[vertexCount * 4];
        this.worldNormals = new float[vertexCount * 4];
        this.vertexColors = new byte[vertexCount * 3];
        // Seven rings per chunk: six segment rings plus the closing ring taken from the next
        // segment, so each chunk's strips can reach ring 6. That is 63 vertices and 189 values per
        // array.
        int chunkVertCount = vertexCount * 7;
        this.chunkVerts = new float[3 * chunkVertCount];
        this.chunkShortPos = new short[3 * chunkVertCount];
        this.chunkRgb = new byte[3 * chunkVertCount];
        // initGeometry and registerSpriteModels run before the getModel calls below, since
        // registerSpriteModels loads the ids 100 to 253 those calls fetch.
        initGeometry();
        registerSpriteModels();
        for (int i = 0; i < carBodies.length; i++) {
            carBodies[i] = Scene3D.getModel(101 + 10 * i, 0, false);
            trackNodes[i] = Scene3D.getModel(100 + 10 * i, 0, false);
            carBodies[i].prepare();
            trackNodes[i].prepare();
        }
        wheelNodes[0] = Scene3D.getModel(200, 0, false);
        wheelNodes[1] = Scene3D.getModel(210, 0, false);
        wheelNodes[0].prepare();
        wheelNodes[1].prepare();
        wheelSpokes[0] = Scene3D.getModel(201, 0, false);
        wheelSpokes[1] = Scene3D.getModel(211, 0, false);
        wheelSpokes[0].prepare();
        wheelSpokes[1].prepare();
        for (int i = 0; i < flameNodes.length; i++) {
            flameNodes[i] = Scene3D.getModel(250 + i, 0, false);
            flameNodes[i].prepare();
        }
        // Three floats per chunk for 76 chunks.
        this.chunkCenter = new float[228];
        this.chunkMin = new float[228];
        this.chunkMax = new float[228];
    }

    /**
     * Loads the 28 sprite models 501 to 528 into set 1 and prepares each one that loaded as a
     * sprite. queueSprite finds them as 500 + spriteId, so only ids 1 to 28 can produce sprites.
     */
    private static void registerSpriteModels() {
        int[] models = new int[28];
        for (int j = 0; j < models.length; j++)
            models[j] = 501 + j;
        Scene3D.loadModels(models, 1);
        for (int j = 501; j <= 528; j++) {
            Model node = Scene3D.getModel(j, 1, false);
            if (node != null) {
                node.initAsSprite();
                node.prepare();
            }
        }
        Scene3D.loadModels(new int[] {
            100, 101, 110, 111, 120, 121, 200, 210, 201, 211, 250, 251, 252, 253
        }, 0);
    }

    // -------------------------------------------------------------------
    // Sprite batching
    // -------------------------------------------------------------------

    public final void clearSprites() {
        lastSpriteCell = -1;
        spriteQueue.removeAllElements();
        spriteQueue.ensureCapacity(10);
        chunkSprites = new Model[76][];
    }

    /**
     * Copies the queued nodes into the slot for lastSpriteCell, replacing whatever that chunk
     * held. All sprites of one chunk must therefore be queued back to back, or an earlier group
     * for it is lost. An empty queue stores nothing, which also covers lastSpriteCell being -1.
     */
    private void flushSpriteQueue() {
        int n;
        if ((n = spriteQueue.size()) > 0) {
            Model[] batch = new Model[n];
            for (int i = 0; i < n; i++)
                batch[i] = (Model) spriteQueue.elementAt(i);
            chunkSprites[lastSpriteCell] = batch;
        }
        spriteQueue.removeAllElements();
    }

    /**
     * Places a copy of sprite model 500 + spriteId beside the segment and files it under chunk
     * segment / 6; for example, segment 20 goes to chunk 3. Unknown ids are skipped without
     * queueing anything.
     */
    public final void queueSprite(int spriteId, int segment, short yOffset,
                                  short lateralOffset, byte zRot) {
        int resId = 500 + spriteId;
        int cell = segment / 6;
        Model src;
        if ((src = Scene3D.getModel(resId, 1, false)) != null) {
            Model node = src.duplicate();
            // Subtracting 90 degrees turns the two direction fractions sideways, so lateralOffset
            // moves the sprite across the track rather than along it.
            short hdg = (short)(trackHeading[segment] - 90);
            float fwdFrac = Random.sin(hdg, 1024) / 1024.0f;
            float rightFrac = Random.sin(hdg + 90, 1024) / 1024.0f;
            float px = trackX[segment] + fwdFrac * lateralOffset;
            float py = trackZ[segment] + rightFrac * lateralOffset;
            float pz = -Terrain.segmentHeight[segment] * 0.001953125f + yOffset;
            node.resetTransform();
            node.translate(px, py, pz);
            // zRot in 256ths and the heading in degrees are both turned into fractions of a full
            // turn before the rotation about z.
            node.rotate(zRot / 256.0f - hdg / 360.0f, 0.0f, 0.0f, 1.0f);
            // The previous chunk's group is stored before a node for a new chunk is added.
            if (cell != lastSpriteCell)
                flushSpriteQueue();
            spriteQueue.addElement(node);
            lastSpriteCell = cell;
        }
    }

    /**
     * Stores the last chunk's group, which would otherwise stay in the queue and never be drawn.
     */
    public final void endSpriteBatch() {
        flushSpriteQueue();
    }

    // -------------------------------------------------------------------
    // Build the 3D track path from Terrain segments
    // -------------------------------------------------------------------

    public final void buildTrack() {
        // The 450-entry arrays are allocated once and reused on later builds; segmentCount must
        // not exceed 450.
        if (trackX == null) {
            trackX = new float[450];
            trackZ = new float[450];
            trackHeading = new short[450];
            trackCurvature = new short[450];
            trackSmoothCurv = new short[450];
        }
        segmentCount = Terrain.segmentCount;
        trackHeading = Terrain.segmentHeading;
        // Convert fixed-point distance to world units, starting at origin
        float cz = Terrain.segmentDistance[0] * 0.001953125f;
        float cx = 0.0f;
        trackX[0] = 0.0f;
        trackZ[0] = cz;
        trackCurvature[0] = 0;
        for (int i = 1; i < segmentCount; i++) {
            float segLen = (Terrain.segmentDistance[i] - Terrain.segmentDistance[i - 1]) * 0.001953125f;
            // Heading change per unit length, scaled by 500 and clamped to ±45: a change of 3 over
            // 50 units gives 30, while over 20 units it gives 75 and is clamped to 45.
            float hdgDelta = 500 * (trackHeading[i] - trackHeading[i - 1]) / segLen;
            float cc = Math.max(Math.min(hdgDelta, 45.0f), -45.0f);
            trackCurvature[i] = (short) cc;
            short hdg = trackHeading[i - 1];
            float fwdFrac = Random.sin(hdg, 1024) / 1024.0f;
            float rightFrac = Random.sin(hdg + 90, 1024) / 1024.0f;
            cx += segLen * fwdFrac;
            cz += segLen * rightFrac;
            trackX[i] = cx;
            trackZ[i] = cz;
        }
        // A nine-tap moving average over segments i-4 to i+4, clipped at the ends; segment i
        // itself is always inside, so cnt is at least 1. At i = 0 the window holds segments 0 to
        // 4, and integer division truncates toward zero.
        for (int i = 0; i < segmentCount; i++) {
            int j = i - 4;
            int sum = 0;
            int cnt = 0;
            for (int k = 0; k < 9; k++) {
                if (j >= 0 && j < segmentCount) {
                    sum += trackCurvature[j];
                    cnt++;
                }
                j++;
            }
            trackSmoothCurv[i] = (short)(sum / cnt);
        }
        // The averages are built in a separate array so each window reads raw values rather than
        // values smoothed earlier in the loop.
        System.arraycopy(trackSmoothCurv, 0, trackCurvature, 0, segmentCount);
    }

    // -------------------------------------------------------------------
    // Strip index buffer (selecting which ring edges to stitch)
    // -------------------------------------------------------------------

    private static TriangleStripArray buildTriangleStrip(int i, int j) {
        Vector indices = new Vector();
        Vector lengths = new Vector();
        for (int k = i; k < j; k++) {
            int v = k * vertexCount;
            int n = vertexCount;
            // Four indices over vertices 1, 5 and 6 make two triangles on the same three points,
            // and since strip winding alternates they face opposite ways.
            indices.addElement(new Integer(v + 1));
            indices.addElement(new Integer(v + 5));
            indices.addElement(new Integer(v + 6));
            indices.addElement(new Integer(v + 1));
            lengths.addElement(new Integer(4));
            // Each eight-index strip zigzags between this ring and the next around one
            // three-vertex group and returns to its first pair, closing a three-sided tube
            // section.
            indices.addElement(new Integer(v + 1));
            indices.addElement(new Integer(v + 1 + n));
            indices.addElement(new Integer(v + 0));
            indices.addElement(new Integer(v + 0 + n));
            indices.addElement(new Integer(v + 2));
            indices.addElement(new Integer(v + 2 + n));
            indices.addElement(new Integer(v + 1));
            indices.addElement(new Integer(v + 1 + n));
            lengths.addElement(new Integer(8));
            indices.addElement(new Integer(v + 4));
            indices.addElement(new Integer(v + 4 + n));
            indices.addElement(new Integer(v + 3));
            indices.addElement(new Integer(v + 3 + n));
            indices.addElement(new Integer(v + 5));
            indices.addElement(new Integer(v + 5 + n));
            indices.addElement(new Integer(v + 4));
            indices.addElement(new Integer(v + 4 + n));
            lengths.addElement(new Integer(8));
            indices.addElement(new Integer(v + 7));
            indices.addElement(new Integer(v + 7 + n));
            indices.addElement(new Integer(v + 6));
            indices.addElement(new Integer(v + 6 + n));
            indices.addElement(new Integer(v + 8));
            indices.addElement(new Integer(v + 8 + n));
            indices.addElement(new Integer(v + 7));
            indices.addElement(new Integer(v + 7 + n));
            lengths.addElement(new Integer(8));
        }
        int[] idxArr = new int[indices.size()];
        int[] lenArr = new int[lengths.size()];
        for (int i2 = 0; i2 < idxArr.length; i2++)
            idxArr[i2] = (Integer) indices.elementAt(i2);
        for (int i2 = 0; i2 < lenArr.length; i2++)
            lenArr[i2] = (Integer) lengths.elementAt(i2);
        return new TriangleStripArray(idxArr, lenArr);
    }

    /**
     * Fog fades track colour linearly to grey between 3375 and 4500 units. The colour and position
     * arrays are sized for all 63 chunk vertices, with 2-byte positions and 1-byte colours.
     */
    private void initGeometry() {
        this.chunkStripType = new byte[76];
        this.chunkBuffers = new VertexBuffer[76];
        this.chunkPositions = new VertexArray[76];
        this.chunkColors = new VertexArray[76];
        this.appearance = new Appearance();
        Fog fog = new Fog();
        fog.setMode(Fog.LINEAR);
        fog.setColor(0x808080);
        fog.setLinear(27.0f * 125, 36.0f * 125);
        this.appearance.setFog(fog);
        int verts = vertexCount * 7;
        for (int i = 0; i < 76; i++) {
            chunkBuffers[i] = new VertexBuffer();
            chunkPositions[i] = new VertexArray(verts, 3, 2);
            chunkColors[i] = new VertexArray(verts, 3, 1);
            // M3G uses this red only while a buffer has no colour array; buildChunk sets colours
            // for every built chunk.
            chunkBuffers[i].setDefaultColor(0xFF0000);
        }
        this.indexBuffers = new IndexBuffer[14];
        // Entries 0 to 5 draw rings k to 5 of a chunk and entries 7 to 12 draw rings 0 to 12 - k.
        // countSetBits maps the gap mask onto this table.
        this.indexBuffers[0] = buildTriangleStrip(0, 6);
        this.indexBuffers[1] = buildTriangleStrip(1, 6);
        this.indexBuffers[2] = buildTriangleStrip(2, 6);
        this.indexBuffers[3] = buildTriangleStrip(3, 6);
        this.indexBuffers[4] = buildTriangleStrip(4, 6);
        this.indexBuffers[5] = buildTriangleStrip(5, 6);
        this.indexBuffers[6] = null;
        this.indexBuffers[7] = buildTriangleStrip(0, 6);
        this.indexBuffers[8] = buildTriangleStrip(0, 5);
        this.indexBuffers[9] = buildTriangleStrip(0, 4);
        this.indexBuffers[10] = buildTriangleStrip(0, 3);
        this.indexBuffers[11] = buildTriangleStrip(0, 2);
        this.indexBuffers[12] = buildTriangleStrip(0, 1);
        this.indexBuffers[13] = null;
    }

    // -------------------------------------------------------------------
    // Per-frame update
    // -------------------------------------------------------------------

    public final void advance(int dtMs) {
        // The accumulator is clamped to 0 to 100 ms, so one call runs at most four ticks: 100 ms
        // runs ticks at 100, 80, 60 and 40, leaving 20 for the next call.
        timeAccum += dtMs;
        timeAccum = Math.min(timeAccum, 100);
        timeAccum = Math.max(timeAccum, 0);
        while (timeAccum > 20) {
            updateParticles();
            updateCameraSmoothing();
            modeTime += 20;
            timeAccum -= 20;
            // At 0.02 per step, dustIntensity goes from 0 to 1 in 50 steps, which is one second.
            dustIntensity += host.speed > 0x6000 ? 0.02f : -0.02f;
            dustIntensity = Math.max(0.0f, dustIntensity);
            dustIntensity = Math.min(1.0f, dustIntensity);
            float dest = 0.0f;
            if (host.accelerating)
                dest = 0.28f;
            else if (host.braking)
                dest = -0.28f;
            // Tiny values are snapped to 0 before easing so the tilt settles exactly at rest. Each
            // tick then moves it a tenth of the way to its target.
            if (Math.abs(tilt) < 0.001f)
                tilt = 0.0f;
            tilt = tilt * 0.9f + 0.1f * dest;
            effects.update(host.accelerating);
        }
    }

    // -------------------------------------------------------------------
    // Sky / horizon rendering
    // -------------------------------------------------------------------

    private void drawSky(Graphics g) {
        // Nothing is drawn until setTheme has loaded a horizon image.
        if (horizonImage == null) return;
        int h = GameView.getScreenHeight();
        int w = GameView.getScreenWidth();
        // In game state 2 with the overhead camera mode 3, the sky is a single fill of the theme's
        // sky colour.
        if (GameLogic.state == 2 && cameraMode == 3) {
            g.setColor(themeSkyColor[themeIndex]);
            g.fillRect(0, 0, w, h);
            return;
        }
        int imgW = horizonImage.getWidth();
        int imgH = horizonImage.getHeight();
        int hd = (int)(heading * 2.0f);
        // Starting one tile left of the remainder keeps the tiles covering the left edge: with a
        // 100-pixel image and hd 250, tiles start at -50 and repeat every 100.
        int x = hd % imgW - imgW;
        int y = horizonY[themeIndex] * h >> 7;
        // The colour fill covers only the band above the top of the horizon image; the image
        // bottom sits on line y, and ground colour fills everything below it.
        if (y - imgH > 0) {
            g.setColor(themeSkyColor[themeIndex]);
            g.fillRect(0, 0, w, y - imgH);
        }
        for (; x < w + imgW; x += imgW)
            g.drawImage(horizonImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
        if (y < h) {
            g.setColor(themeGroundColor[themeIndex]);
            g.fillRect(0, y, w, h - y);
        }
        for (int i = 0; i < 8; i++) {
            // Sky sprites scroll with the same heading-derived offset as the horizon and are drawn
            // only when some part would be on screen.
            int sx = hd - skyX[i];
            if (sx > -skyImages[skyLayer[i]].getWidth() && sx < w)
                g.drawImage(skyImages[skyLayer[i]], sx, y + skyY[i],
                            Graphics.LEFT | Graphics.TOP);
        }
    }

    // -------------------------------------------------------------------
    // Main render pass
    // -------------------------------------------------------------------

    public final void render(Graphics g) {
        // Camera choice comes first because it sets the heading drawSky scrolls by and the
        // override segment used to pick the chunks to draw.
        chooseCameraMode();
        drawSky(g);
        int display = host.carSegment[0];
        if (cameraOverride)
            display = focusSegment;
        // Exceptions thrown while drawing 3D are discarded, and finally always releases the target
        // so the Graphics is never left bound.
        try {
            Scene3D.bindTarget(g);
            drawSegments(display, true);
            drawCars();
            drawParticles();
        } catch (Exception e) {
        } finally {
            Scene3D.releaseTarget(g);
        }
    }

    private void updateCameraSmoothing() {
        // The target distance shrinks from 90 at rest by 9 per 4096 speed units, bottoming out at
        // 30. At speed 0x6000 it is 90 - 54 = 36, and the camera moves 5% of the way there per
        // tick.
        float targetDist = Math.max(30.0f, 90.0f - 9.0f * host.speed / 4096.0f);
        cameraDistance = cameraDistance * 0.95f + targetDist * 0.05f;
        float targetYaw = -trackHeading[host.carSegment[0] + 2];
        cameraYawOffset = cameraYawOffset * 0.9f + targetYaw * 0.1f;
    }

    private void chooseCameraMode() {
        cameraOverride = false;
        switch (GameLogic.state) {
            case 0:
                // The intro blends over 3000 ms. For theme 1 at 1500 ms, prog 0.5 gives yaw 45 +
                // 45 * 0.25 = 56.25, distance 1000 + 0.5 * 1400 = 1700, elevation 400 and offset
                // 100.
                float prog = GameLogic.stateTime / 3000.0f;
                float speed = themeSpeed[themeIndex];
                float targetAngle = themeAngle[themeIndex];
                float angle = targetAngle + (90.0f - targetAngle) * prog * prog;
                float camDist = speed + prog * (2400.0f - speed);
                float proj = themeCamZ[themeIndex] * (1.0f - prog);
                float vert = themeCamY[themeIndex] * (1.0f - prog);
                setCameraPose(angle, camDist, proj, vert);
                return;

            case 1:
                setCameraPose(cameraDistance, 2400.0f, 0.0f, 0.0f);
                return;

            case 2:
                int seg = host.carSegment[0];
                // The player's segment is clamped to the last terrain segment before its surface
                // is read.
                if (seg >= Terrain.segmentCount)
                    seg = Terrain.segmentCount - 1;
                byte surface = Terrain.segmentSurface[seg];
                // On surface 3 the camera switches to the overhead mode 3 after 1200 ms in the
                // current mode, and it stays there while that surface lasts.
                if (modeTime > 1200 && surface == 3) {
                    if (cameraMode != 3)
                        setCameraMode(3);
                } else if (modeTime > 2400) {
                    // (nextInt & 511) >> 5 is 0..15, so i % 3 picks mode 0 six times in sixteen
                    // and modes 1 and 2 five times each. setCameraMode zeroes modeTime, so a
                    // new pick happens every 2400 ms.
                    int i = (Random.nextInt() & 511) >> 5;
                    setCameraMode(i % 3);
                }
                followTrack();
                return;

            case 3:
                followTrack();
                return;

            case 4:
                // State 4 aims at segment 38 for six seconds, uses the overhead follow camera
                // until eight seconds, then switches to the close chase pose.
                if (GameLogic.stateTime < 6000)
                    aimAtSegment(38, GameLogic.stateTime);
                else if (GameLogic.stateTime < 8000) {
                    if (cameraMode != 3)
                        setCameraMode(3);
                    followTrack();
                } else {
                    if (cameraMode != 1)
                        setCameraMode(1);
                    followTrack();
                }
                break;
        }
    }

    /**
     * Places the eye 1000 units along segment seg's heading and gives the reversed heading as the
     * view direction, so the camera looks back at the segment. Extra height starts at 1000 and
     * falls to 0: at phaseTick 3000, start is 1000 and lookAhead 1000, so the eye is raised 500.
     */
    private void aimAtSegment(int seg, int phaseTick) {
        int start = Math.max(0, phaseTick - 2000);
        short hdg = trackHeading[seg];
        float fwd = Random.sin(hdg, 1024) / 1024.0f;
        float right = Random.sin(hdg + 90, 1024) / 1024.0f;
        float distBack = 1000.0f;
        float lookAhead = Math.max(2000 - start, 0.0f);
        float x = trackX[seg] + fwd * distBack;
        float y = trackZ[seg] + right * distBack;
        float z = -Terrain.segmentHeight[seg] * 0.001953125f + lookAhead / 2.0f;
        Scene3D.lookAt(x, y, z, -fwd, -right, 0.0f, 0.0f, 0.0f, 1.0f);
        cameraOverride = true;
        focusSegment = seg;
    }

    private void followTrack() {
        float dist = 1200.0f;
        float height = 0.0f;
        // Mode 0 keeps an eye beside focusIndex at the player's height, mode 3 a closer and higher
        // eye, and modes 1 and 2 a fixed chase pose. Mode 2 reaches the return in default.
        switch (cameraMode) {
            case 0:
                break;
            case 1:
                setCameraPose(95.0f, 1300.0f, 40.0f, 0.0f);
                return;
            case 2:
                setCameraPose(45.0f, 2000.0f, 40.0f, 0.0f);
            default:
                return;
            case 3:
                dist = 300.0f;
                height = 2000.0f;
                break;
        }
        short hdg = trackHeading[focusIndex];
        float fwd = Random.sin(hdg, 1024) / 1024.0f;
        float right = Random.sin(hdg + 90, 1024) / 1024.0f;
        // The eye stays dist units to one side of the segment fixed when the mode was set, while
        // the target below follows the car, so the view pans as the car passes.
        float tx = trackX[focusIndex] + right * dist;
        float ty = trackZ[focusIndex] - fwd * dist;
        // Subtracting height moves the mode 3 eye 2000 units along negative z, the same sign the
        // track uses for segment height.
        float tz = -Terrain.segmentHeight[focusIndex] * 0.001953125f - height;
        int seg = host.carSegment[0];
        hdg = trackHeading[seg];
        fwd = Random.sin(hdg, 1024) / 1024.0f;
        right = Random.sin(hdg + 90, 1024) / 1024.0f;
        float dAlong = host.playerDistance * 0.001953125f - Terrain.segmentDistance[seg] * 0.001953125f;
        float tx2 = trackX[seg] + fwd * dAlong;
        float ty2 = trackZ[seg] + right * dAlong;
        float tz2 = -host.playerHeight * 0.001953125f;
        if (cameraMode == 0)
            tz = tz2;
        float dx = tx2 - tx;
        float dy = ty2 - ty;
        Scene3D.lookAt(tx, ty, tz, dx, dy, tz2 - tz, 0.0f, 0.0f, 1.0f);
        // Tiny components are snapped to zero after lookAt, so they affect only the heading that
        // drawSky uses.
        if (Math.abs(dx) < 0.05f) dx = 0.0f;
        if (Math.abs(dy) < 0.05f) dy = 0.0f;
        float invLen = 1.0f / (float) Math.sqrt(dx * dx + dy * dy);
        heading = -360.0f * Random.angle(dx * invLen, dy * invLen);
    }

    /**
     * Targets the player's interpolated position, with offset added to y and elevation to z. The
     * eye sits backDist units behind it along the yaw direction, looking slightly up in z. For yaw
     * 0, dx is 0 and dy is 1, so the eye sits backDist units back along y.
     */
    private void setCameraPose(float yaw, float backDist, float elevation, float offset) {
        int seg = host.carSegment[0];
        short hdg = trackHeading[seg];
        float fwd = Random.sin(hdg, 1024) / 1024.0f;
        float right = Random.sin(hdg + 90, 1024) / 1024.0f;
        float dAlong = host.playerDistance * 0.001953125f - Terrain.segmentDistance[seg] * 0.001953125f;
        float originX = trackX[seg] + fwd * dAlong;
        float originY = trackZ[seg] + right * dAlong + offset;
        float originZ = -host.playerHeight * 0.001953125f + elevation;
        double yawRad = Math.PI * (yaw + cameraYawOffset) / 180.0;
        float dx = -(float) Math.sin(yawRad);
        float dy = (float) Math.cos(yawRad);
        Scene3D.lookAt(originX - backDist * dx, originY - backDist * dy, originZ,
            dx, dy, 0.1f, 0.0f, 0.0f, 1.0f);
        // Stored so drawSky scrolls with the same yaw the camera used.
        heading = yaw + cameraYawOffset;
    }

    private void drawCars() {
        if (showDebug) {
            for (int i = 0; i < host.debugPoints.length; i++) {
                int seg = host.debugPoints[i][2];
                short hdg = trackHeading[seg];
                float fwd = Random.sin(hdg, 1024) / 1024.0f;
                float right = Random.sin(hdg + 90, 1024) / 1024.0f;
                float dAlong = host.debugPoints[i][0] * 0.001953125f - Terrain.segmentDistance[seg] * 0.001953125f;
                float x = trackX[seg] + fwd * dAlong;
                float y = trackZ[seg] + right * dAlong;
                float z = -host.debugPoints[i][1] * 0.001953125f;
                trackNodes[0].resetTransform();
                trackNodes[0].translate(x, y, z);
                trackNodes[0].render();
            }
        }
        int count = host.carCount;
        if (showDebug) count = 1;
        // Every car node is hidden first, so cars past count stay invisible when
        // Scene3D.renderNodes draws the shown nodes.
        for (int i = 0; i < carNodes.length; i++) {
            carNodes[i].hide();
            hubNodes[i].hide();
            extraNodes[i].hide();
        }
        // With boostTimer 20 this is 35, which raises the first attachment to 100 units above the
        // body. The second appears only above 5, that is once boostTimer reaches 3.
        float wheelRad = 35.0f * host.boostTimer / 20.0f;
        for (int i = 0; i < count; i++) {
            int seg = host.carSegment[i];
            short hdg = trackHeading[seg];
            float fwd = Random.sin(hdg, 1024) / 1024.0f;
            float right = Random.sin(hdg + 90, 1024) / 1024.0f;
            float dAlong = host.carDistance[i] * 0.001953125f - Terrain.segmentDistance[seg] * 0.001953125f;
            float x = trackX[seg] + fwd * dAlong;
            float y = trackZ[seg] + right * dAlong;
            float z = -host.carHeight[i] * 0.001953125f;
            Model body = carNodes[i];
            body.resetTransform();
            body.translate(x, y, z);
            // 0.0027777778 is 1/360 and turns degrees into fractions of a turn. The rotations use
            // the same order as applyTrackTransform (heading, then pitch, then roll), so the body
            // sits flush on the surface.
            body.rotate(hdg * 0.0027777778f, 0.0f, 0.0f, -1.0f);
            body.rotate(host.carPitch[i] * 0.0027777778f, 1.0f, 0.0f, 0.0f);
            body.rotate(trackCurvature[seg] * 0.0027777778f, 0.0f, 1.0f, 0.0f);
            effects.applyTilt(body, 0.0f, tilt);
            body.updateTransform();
            body.show();
            effects.drawAt(body);
            // Only the last drawn car emits the effect quad, and only once dustIntensity passes 0.05
            // and the host is not airborne.
            if (i == count - 1 && dustIntensity > 0.05f && !host.isAirborne()) {
                effects.setIntensity(dustIntensity);
                // Local corners of the effect quad, moved into world space by the body's final
                // transform so the emitted points follow its heading, pitch and tilt.
                float[] quad = new float[] {
                    -75.0f, -95.0f, 13.0f, 1.0f,
                    75.0f, -95.0f, 13.0f, 1.0f,
                    -75.0f, -95.0f, 115.0f, 1.0f,
                    75.0f, -95.0f, 115.0f, 1.0f
                };
                body.transformPoints(quad);
                for (int j = 0; j < quad.length; j += 4)
                    effects.emit(quad[j + 0], quad[j + 1], quad[j + 2],
                              hdg, host.carPitch[i]);
            }
            if (host.carBoost[i] > 0) {
                Model hub = hubNodes[i];
                // Attachments copy the body's finished transform and then rise along its local z,
                // so they inherit every rotation and the tilt.
                body.copyTransformTo(hub);
                hub.translate(0.0f, 0.0f, 65.0f + wheelRad);
                hub.updateTransform();
                hub.show();
                if (wheelRad > 5.0f) {
                    Model spoke = extraNodes[i];
                    body.copyTransformTo(spoke);
                    spoke.translate(0.0f, 0.0f, 65.0f + 1.5f * wheelRad);
                    spoke.updateTransform();
                    spoke.show();
                }
            }
        }
        Scene3D.renderNodes();
    }

    // -------------------------------------------------------------------
    // Track transform (segment → world space)
    // -------------------------------------------------------------------

    private void applyTrackTransform(Transform tf, int i) {
        float x = trackX[i];
        float y = trackZ[i];
        float z = Terrain.segmentHeight[i] * 0.001953125f;
        float pitch = Terrain.segmentPitch[i];
        tf.setIdentity();
        tf.postTranslate(x, y, -z);
        tf.postRotate(trackHeading[i], 0.0f, 0.0f, -1.0f);
        tf.postRotate(pitch, 1.0f, 0.0f, 0.0f);
        tf.postRotate(trackCurvature[i], 0.0f, 1.0f, 0.0f);
    }

    // -------------------------------------------------------------------
    // Per-vertex lighting
    // -------------------------------------------------------------------

    private static float shadeNormal(float nx, float ny, float nz) {
        float lx = 0.707f, ly = 0.0f, lz = -0.707f;
        float ambient = 0.3f, diffuseMax = 0.7f;
        float nDotL = -lx * nx - ly * ny - lz * nz;
        // Capping at 0.99 keeps shade below 1, so shade times a 255 component stays at most 253
        // and fits a byte without wrapping.
        nDotL = Math.min(0.99f, Math.max(0.0f, nDotL));
        return ambient + diffuseMax * nDotL;
    }

    // -------------------------------------------------------------------
    // Rebuild all track chunks
    // -------------------------------------------------------------------

    public final void rebuild() {
        initialized = false;
        resetChunkState();
        Transform tf = new Transform();
        for (int i = 0; i < Terrain.segmentCount; i++) {
            applyTrackTransform(tf, i);
            transformChunk(tf, i);
        }
        computeChunkRanges();
        resetPlayback();
    }

    /**
     * Counts the gap bits among the six ring slots. If slot 0 is a gap the count itself selects
     * strips for rings count to 5: mask 0b000111 gives 3, drawing rings 3 to 5. Otherwise count +
     * 7 selects rings 0 to 5 - count: mask 0 gives 7 for the whole chunk, and 0b110000 gives 9 for
     * rings 0 to 3. A fully gapped mask gives 6, the null entry.
     */
    private static int countSetBits(int mask) {
        int n = mask;
        int count = 0;
        for (int i = 0; i < 6; i++) {
            count += n & 1;
            n >>= 1;
        }
        if ((mask & 1) == 1)
            return count;
        return count + 6 + 1;
    }

    private void buildChunk() {
        // The chunk uploaded is the last one completed, and its closing ring has just been
        // written. The very first segment finds no completed chunk, so nothing is uploaded for it.
        int idx = chunksBuilt - 1;
        if (idx < 0)
            return;
        int mask = countSetBits(chunkMask);
        float minX = 1.0E9f, maxX = -1.0E9f;
        float minY = 1.0E9f, maxY = -1.0E9f;
        float minZ = 1.0E9f, maxZ = -1.0E9f;
        // Bounds of all seven rings, closing ring included.
        for (int j = 0; j < chunkVerts.length; j += 3) {
            float xx = chunkVerts[j + 0];
            float yy = chunkVerts[j + 1];
            float zz = chunkVerts[j + 2];
            minX = Math.min(minX, xx);
            minY = Math.min(minY, yy);
            minZ = Math.min(minZ, zz);
            maxX = Math.max(maxX, xx);
            maxY = Math.max(maxY, yy);
            maxZ = Math.max(maxZ, zz);
        }
        float dx = maxX - minX;
        float dy = maxY - minY;
        float dz = maxZ - minZ;
        float cx = (maxX + minX) * 0.5f;
        float cy = (maxY + minY) * 0.5f;
        float cz = (maxZ + minZ) * 0.5f;
        int rp = idx * 3;
        this.chunkCenter[rp + 0] = cx;
        this.chunkCenter[rp + 1] = cy;
        this.chunkCenter[rp + 2] = cz;
        this.chunkMin[rp + 0] = minX;
        this.chunkMin[rp + 1] = minY;
        this.chunkMin[rp + 2] = minZ;
        this.chunkMax[rp + 0] = maxX;
        this.chunkMax[rp + 1] = maxY;
        this.chunkMax[rp + 2] = maxZ;
        // The scale maps the largest extent onto 64000 so offsets from the centre stay within
        // ±32000: an extent of 1600 gives scale 40, so a vertex 800 units from the centre becomes
        // 32000.
        float scale = 64000.0f / Math.max(dx, Math.max(dy, dz));
        chunkStripType[idx] = (byte) mask;
        VertexBuffer vb = chunkBuffers[idx];
        VertexArray posArray = chunkPositions[idx];
        VertexArray colorArray = chunkColors[idx];
        for (int i = 0; i < chunkVerts.length; i += 3) {
            dx = chunkVerts[i + 0] - cx;
            dy = chunkVerts[i + 1] - cy;
            dz = chunkVerts[i + 2] - cz;
            this.chunkShortPos[i + 0] = (short)(dx * scale);
            this.chunkShortPos[i + 1] = (short)(dy * scale);
            this.chunkShortPos[i + 2] = (short)(dz * scale);
        }
        posArray.set(0, this.chunkShortPos.length / 3, this.chunkShortPos);
        colorArray.set(0, this.chunkRgb.length / 3, this.chunkRgb);
        // The buffer scale 1 / scale and the bias at the centre map the shorts back to world
        // coordinates.
        vb.setPositions(posArray, 1.0f / scale,
                        new float[] { cx, cy, cz });
        vb.setColors(colorArray);
        // chunkCount only ever counts uploaded chunks, idx + 1.
        chunkCount = chunksBuilt;
    }

    private void resetChunkState() {
        chunkPhase = 0;
        chunksBuilt = 0;
        chunkCount = 0;
    }

    /**
     * Transforms the template ring into segment seg's frame, shades it with the theme tint, and
     * stores it in the current slot. When the slot is 0, the ring first closes and uploads the
     * previous chunk. For 60 segments, chunk k is uploaded when segment 6(k + 1) arrives, so
     * chunks 0 to 8 are built and chunk 9 never receives a closing ring.
     */
    private void transformChunk(Transform tf, int seg) {
        boolean isGap = Terrain.isGap(seg);
        System.arraycopy(bodyVerts, 0, worldVerts, 0, bodyVerts.length);
        System.arraycopy(normals, 0, worldNormals, 0, normals.length);
        tf.transform(worldVerts);
        tf.transform(worldNormals);
        for (int v = 0; v < vertexCount; v++) {
            int vi = v * 3, ni = v * 4;
            float shade = shadeNormal(worldNormals[ni + 0],
                                      worldNormals[ni + 1],
                                      worldNormals[ni + 2]);
            byte r = (byte)(shade * skyR);
            byte g = (byte)(shade * skyG);
            byte b = (byte)(shade * skyB);
            vertexColors[vi + 0] = r;
            vertexColors[vi + 1] = g;
            vertexColors[vi + 2] = b;
        }
        if (chunkPhase == 0) {
            // Write the closing ring of the previous chunk, then build that chunk
            for (int v = 0; v < vertexCount; v++) {
                int dst = (6 * vertexCount + v) * 3;
                int src4 = v * 4;
                int src3 = v * 3;
                chunkVerts[dst + 0] = worldVerts[src4 + 0];
                chunkVerts[dst + 1] = worldVerts[src4 + 1];
                chunkVerts[dst + 2] = worldVerts[src4 + 2];
                chunkRgb[dst + 0] = vertexColors[src3 + 0];
                chunkRgb[dst + 1] = vertexColors[src3 + 1];
                chunkRgb[dst + 2] = vertexColors[src3 + 2];
            }
            // The upload happens before this segment's gap bit is written, so buildChunk still
            // sees the finished chunk's mask.
            buildChunk();
        }
        int bit = 1 << chunkPhase;
        // Each bit is rewritten for the new chunk, so a gap flag never carries over from the
        // previous chunk.
        chunkMask &= ~bit;
        if (isGap)
            chunkMask |= bit;
        // Write the current segment's ring
        for (int v = 0; v < vertexCount; v++) {
            int dst  = chunkPhase * vertexCount * 3 + v * 3;
            int src4 = v * 4;
            int src3 = v * 3;
            chunkVerts[dst + 0] = worldVerts[src4 + 0];
            chunkVerts[dst + 1] = worldVerts[src4 + 1];
            chunkVerts[dst + 2] = worldVerts[src4 + 2];
            chunkRgb[dst + 0] = vertexColors[src3 + 0];
            chunkRgb[dst + 1] = vertexColors[src3 + 1];
            chunkRgb[dst + 2] = vertexColors[src3 + 2];
        }
        chunkPhase++;
        // After six rings the chunk counts as complete. It is uploaded when the next segment
        // supplies its closing ring.
        if (chunkPhase == 6) {
            chunksBuilt++;
            chunkPhase = 0;
        }
    }

    private void computeChunkRanges() {
        computeVisibleRanges();
    }

    // -------------------------------------------------------------------
    // Visible chunk range around each chunk
    // -------------------------------------------------------------------

    private int clampSegment(int i) {
        return Math.min(Math.max(i, 0), segmentCount - 6);
    }

    /**
     * The difference in track distance is shifted by 900 units before the ±2250 test, so a segment
     * counts as near from 1350 units behind to 3150 ahead. The height gap must also stay under
     * 3093 units.
     */
    private static boolean isNearby(int i, int j) {
        float dx = (Terrain.segmentDistance[i] - Terrain.segmentDistance[j]) * 0.001953125f - 900.0f;
        float dy = (Terrain.segmentHeight[i] - Terrain.segmentHeight[j]) * 0.001953125f;
        return Math.abs(dx) < 0.75f * 3000.0f && Math.abs(dy) < 0.75f * 4124.0f;
    }

    /**
     * Steps one chunk at a time from the chunk's first segment while the current segment is near
     * and the next chunk exists. Because the test applies to the segment it stands on, the
     * returned chunk can be the first one that failed.
     */
    private int scanEdge(int chunk, int step) {
        int i = chunk * 6;
        int j = step * 6;
        for (;
             isNearby(i, chunk * 6) && i + j >= 0
                 && (i + j) / 6 < chunkCount;
             i += j) {
        }
        return i / 6;
    }

    private void computeVisibleRanges() {
        for (int i = 0; i < chunkCount; i++) {
            int lo = scanEdge(i, -1);
            int hi = scanEdge(i, 1);
            chunkFirst[i] = (short) lo;
            // The range is half-open, so one is added to the forward edge.
            chunkLast[i] = (short) (hi + 1);
        }
    }

    // -------------------------------------------------------------------
    // Playback state reset
    // -------------------------------------------------------------------

    private void resetPlayback() {
        cameraDistance = 80.0f;
        cameraYawOffset = 0.0f;
        timeAccum = 0;
        setCameraMode(2);
        dustIntensity = 0.0f;
        tilt = 0.0f;
    }

    public final void enterIntro() {
        setCameraMode(1);
    }

    private void setCameraMode(int mode) {
        // Seven segments past the player, or segment 7 with no host, clamped so followTrack never
        // reads past the track.
        focusIndex = (host != null ? host.carSegment[0] : 0) + 7;
        focusIndex = Math.min(focusIndex, segmentCount - 1);
        cameraMode = mode;
        modeTime = 0;
    }

    // -------------------------------------------------------------------
    // Draw geometry + sprites for a focus segment
    // -------------------------------------------------------------------

    private void drawSegments(int around, boolean includeSprites) {
        int idx = clampSegment(around);
        int center = idx / 6;
        short start = chunkFirst[center];
        short end = chunkLast[center];
        for (int i = start; i < end; i++) {
            IndexBuffer strip = indexBuffers[chunkStripType[i]];
            if (strip != null)
                Scene3D.getGraphics3D().render(
                    chunkBuffers[i], strip, appearance, null);
            Model[] sprites = chunkSprites[i];
            // includeSprites only gates the chunk sprites; cars are drawn by drawCars.
            if (includeSprites && sprites != null)
                for (int j = 0; j < sprites.length; j++)
                    sprites[j].render();
        }
    }

    // -------------------------------------------------------------------
    // Startup
    // -------------------------------------------------------------------

    public final void start() {
        // Only the first call sets the default tint, generates terrain with argument 31 and builds
        // the chunks; later calls just keep the flag set.
        if (!initialized) {
            skyR = 111;
            skyG = 175;
            skyB = 255;
            Terrain.generate(31, this);
            rebuild();
        }
        initialized = true;
    }

    // -------------------------------------------------------------------
    // Linear interpolation helper
    // -------------------------------------------------------------------

    private static final float lerp(float a, float b, float t) {
        // t = 0 gives a and t = 1 gives b; other values extrapolate along the same line.
        return a + (b - a) * t;
    }

    // -------------------------------------------------------------------
    // Fly-through view of the track, driven by the system clock
    // -------------------------------------------------------------------

    public final void paintOverlay(Graphics g) {
        // The guard keeps segmentCount - 4 at least 2 for the modulus below and keeps segment seg
        // + 4 inside the track.
        if (initialized && segmentCount > 5) {
            try {
                Scene3D.resetViewport(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
                Scene3D.bindTarget(g);
                int ms = (int) System.currentTimeMillis();
                // Masking to 28 bits keeps the value non-negative whatever the int cast of the
                // clock gives.
                int time64 = ms & 0xFFFFFFF;
                // One segment passes every 64 ms. For time64 6500 that is step 101 (taken modulo
                // segmentCount - 4) with frac 36 / 64 = 0.5625.
                int seg = (time64 >> 6) % (segmentCount - 4);
                float frac = (time64 & 63) / 64.0f;
                float x0 = lerp(trackX[seg],     trackX[seg + 1], frac);
                float y0 = lerp(trackZ[seg],     trackZ[seg + 1], frac);
                float z0 = lerp(-Terrain.segmentHeight[seg]     * 0.001953125f,
                                -Terrain.segmentHeight[seg + 1] * 0.001953125f, frac);
                float x1 = lerp(trackX[seg + 3], trackX[seg + 4], frac);
                float y1 = lerp(trackZ[seg + 3], trackZ[seg + 4], frac);
                float z1 = lerp(-Terrain.segmentHeight[seg + 3] * 0.001953125f,
                                -Terrain.segmentHeight[seg + 4] * 0.001953125f, frac);
                // The eye rides 200 units above the interpolated point and looks toward the point
                // three segments ahead.
                Scene3D.lookAt(x0, y0, z0 + 200.0f,
                    x1 - x0, y1 - y0, z1 - z0, 0.0f, 0.0f, 1.0f);
                // Sprites are left out here; only the track chunks around the moving point are
                // drawn.
                drawSegments(seg, false);
            } catch (Exception e) {
            } finally {
                Scene3D.releaseTarget(g);
            }
        }
    }
}
