/*
 * Builds a ribbon-shaped arrow as six faces, five quads along its length and a triangular head, in
 * a front group graded between two ARGB colours and an inner group of one colour. updateVertices
 * turns, bends and tilts the fixed base vertices by rotation, sway and bobAngle plus the shared
 * pitch, then writes projected short coordinates into the face arrays. tick changes those angles
 * from held keys or back-and-forth motions and repaints, while update recomputes the vertices and
 * updates both groups.
 */
import java.util.Vector;

public final class RibbonSprite extends Group implements Listener {
   private int numPoints = 6; // number of segments along the ribbon
   private float width; // ribbon length along its spine
   float sway; // swaying angle in degrees
   private float centerX;
   private float centerY;
   private float baseY;
   float rotation; // ribbon rotation angle in degrees
   float bobAngle; // bobbing offset in degrees
   private Vector children;
   private Group innerRibbon; // inner mesh portion
   private boolean rotating;
   private float minRotation;
   private float maxRotation;
   private float rotateStep;
   private boolean bobbing;
   private float bobPeriod;
   private float bobCounter;
   private float bobStep;
   boolean swaying; // swaying enabled
   float minSway; // min sway angle
   float maxSway; // max sway angle
   private float swayStep;
   private float[] baseYs; // vertex base positions (unrotated)
   private float[] baseXs;
   private float[] baseZs;
   private float[] rotatedY; // vertex positions after rotation
   private float[] rotatedX;
   private float[] rotatedDepth;
   private short[][] faceIndices; // vertex indices of each face
   private short[][] frontFaces; // projected front face coordinates
   private short[][] backFaces; // inner ribbon face coordinates

   public RibbonSprite(float centerX, float centerY, float baseY, short length, short halfWidth, int spareColor, int frontStartColor, int frontEndColor, int backColor, float rotation, float bobAngle) {
      super(6);
      this.width = length;
      this.centerX = centerX;
      this.centerY = centerY;
      this.baseY = baseY;
      this.rotation = rotation;
      this.bobAngle = bobAngle;
      int vertexCount = ((this.numPoints << 1) + 3) * 3;
      this.baseYs = new float[vertexCount];
      this.baseXs = new float[vertexCount];
      this.baseZs = new float[vertexCount];
      this.rotatedY = new float[vertexCount];
      this.rotatedX = new float[vertexCount];
      this.rotatedDepth = new float[vertexCount];
      this.faceIndices = new short[this.numPoints][];
      this.frontFaces = new short[this.numPoints][];
      this.backFaces = new short[this.numPoints][];
      // The head is 5 × halfWidth long and wide; the quads split what remains by integer division,
      // e.g. length 100 and halfWidth 4 give head 20 and segmentLength 13.
      short headLength = (short)(halfWidth * 5);
      float position = 0.0F;
      float segmentLength = (length - headLength) / this.numPoints;
      float side = halfWidth;
      float head = headLength;
      int vertex = 0;

      int segment;
      for(segment = 0; segment < this.numPoints - 1; ++segment) {
         // Quad s uses edge vertices 2s and 2s+1 and the next edge's 2s+2 and 2s+3; each edge is a
         // +side/-side pair at one distance along z, and x stays zero.
         int first = segment + segment;
         this.faceIndices[segment] = new short[]{(short)first, (short)(first + 1), (short)(first + 2), (short)(first + 3)};
         this.frontFaces[segment] = new short[12];
         this.backFaces[segment] = new short[12];
         this.baseYs[vertex] = side;
         this.baseZs[vertex++] = position;
         this.baseYs[vertex] = -side;
         this.baseZs[vertex++] = position;
         position += segmentLength;
      }

      // the last face is the triangular arrow head
      int tipFirst = segment + segment + 2;
      this.faceIndices[segment] = new short[]{(short)tipFirst, (short)(tipFirst + 1), (short)(tipFirst + 2)};
      this.frontFaces[segment] = new short[9];
      this.backFaces[segment] = new short[9];
      this.baseYs[vertex] = side;
      this.baseZs[vertex++] = position;
      this.baseYs[vertex] = -side;
      this.baseZs[vertex++] = position;
      // The head base lies 8 units back inside the last quad, with corners head/2 to each side and
      // the tip head units further on at y 0; in the example above the edges run to z 65, the base
      // sits at 57 and the tip at 77.
      float headBase = position - 8.0F;
      this.baseYs[vertex] = head / 2.0F;
      this.baseZs[vertex++] = headBase;
      this.baseYs[vertex] = -(head / 2.0F);
      this.baseZs[vertex++] = headBase;
      this.baseZs[vertex] = headBase + head;
      // Vertices are projected before the faces are created, so each face starts with computed
      // coordinates.
      this.updateVertices();
      this.addColoredFaces(this, this.frontFaces, frontStartColor, frontEndColor);
      this.children = new Vector(this.numPoints);
      this.innerRibbon = new Group(this.numPoints);
      this.addColoredFaces(this.innerRibbon, this.backFaces, backColor, backColor);
      this.paint();
   }

   private void addColoredFaces(Group group, short[][] faces, int startColor, int endColor) {
      group.layer = 1;
      // Alpha is unpacked with >>> so a high alpha stays positive.
      int startA = startColor >>> 24;
      int startR = startColor >> 16 & 255;
      int startG = startColor >> 8 & 255;
      int startB = startColor & 255;
      int endA = endColor >>> 24;
      int endR = endColor >> 16 & 255;
      int endG = endColor >> 8 & 255;
      int endB = endColor & 255;
      // 10-bit fixed point gradient steps per segment
      int stepA = (endA - startA << 10) / this.numPoints;
      int stepR = (endR - startR << 10) / this.numPoints;
      int stepG = (endG - startG << 10) / this.numPoints;
      int stepB = (endB - startB << 10) / this.numPoints;
      int a = startA << 10;
      int r = startR << 10;
      int g = startG << 10;
      int b = startB << 10;

      // Face i gets start + i × step, so the last face reaches five sixths of the way to endColor,
      // e.g. alpha 0 to 255 gives step 43520 and alpha 212 on face 5.
      for(int segment = 0; segment < this.numPoints; ++segment) {
         group.addChild(new TriangleFace(faces[segment], true, (a >> 10 << 24) + (r >> 10 << 16) + (g >> 10 << 8) + (b >> 10)));
         a += stepA;
         r += stepR;
         g += stepG;
         b += stepB;
      }

   }

   public final void release() {
      super.release();
      this.innerRibbon.release();
   }

   private void updateVertices() {
      // Degrees become radians through π/180; the tilt adds the shared clipBounds.pitch to
      // bobAngle.
      float rotationRad = -this.rotation * 0.017453292F;
      float tiltRad = -(this.bobAngle + clipBounds.pitch) * 0.017453292F;
      float rotationSin = (float)Math.sin(rotationRad);
      float rotationCos = (float)Math.cos(rotationRad);
      float tiltSin = (float)Math.sin(tiltRad);
      float tiltCos = (float)Math.cos(tiltRad);
      int length = this.baseYs.length;
      // The bend angle grows linearly with z, reaching -sway degrees at z = width, so the ribbon
      // curls more towards its head.
      float bendPerUnit = -this.sway * 0.017453292F / this.width;

      for(int index = 0; index < length; ++index) {
         float x = this.baseXs[index];
         float z = this.baseZs[index];
         float y = this.baseYs[index];
         // Turning mixes x and z; since x is zero, rotatedX is -z·sin and depth is z·cos.
         this.rotatedX[index] = x * rotationCos - z * rotationSin;
         float depth = x * rotationSin + z * rotationCos;
         float bend;
         float bendCos = (float)Math.cos(bend = z * bendPerUnit);
         float bendSin = (float)Math.sin(bend);
         this.rotatedY[index] = y * bendCos + depth * bendSin;
         this.rotatedDepth[index] = y * -bendSin + depth * bendCos;
      }

      for(int face = 0; face < this.numPoints; ++face) {
         short[] indices = this.faceIndices[face];
         short[] front = this.frontFaces[face];
         short[] back = this.backFaces[face];
         int offset = 0;

         for(short vertex : indices) {
            float y = this.rotatedY[vertex];
            float depth = this.rotatedDepth[vertex];
            // Each vertex yields three shorts; back takes the first and third but not the second,
            // which stays zero in the inner faces.
            front[offset] = back[offset++] = (short) (this.centerX + (y * tiltCos + depth * tiltSin));
            front[offset++] = (short) (this.centerY + this.rotatedX[vertex]);
            front[offset] = back[offset++] = (short) (this.baseY - (-y * tiltSin + depth * tiltCos));
         }
      }

   }

   public final void update() {
      // Vertices first, so both groups update from the new projection.
      this.updateVertices();
      super.update();
      this.innerRibbon.update();
   }

   public final void paint() {
      super.paint();
      this.innerRibbon.paint();
   }

   /**
    * children is refilled with the inner ribbon's members each time, and onNotify calls onUpdate
    * on just those.
    */
   public final void addToList(Vector list, boolean flag) {
      super.addToList(list, flag);
      this.children.removeAllElements();
      this.innerRibbon.addToList(this.children, false);
   }

   public final void tick() {
      boolean changed = false;
      if(this.rotating) {
         // Left raises rotation while it is below maxRotation and right lowers it while it is
         // above minRotation, one degree per tick, so a bound can be passed by less than one step.
         if(GameMidlet.leftHeld && this.rotation < this.maxRotation) {
            this.rotation += this.rotateStep;
            changed = true;
         }

         if(GameMidlet.rightHeld && this.rotation > this.minRotation) {
            this.rotation -= this.rotateStep;
            changed = true;
         }
      }

      if(this.bobbing) {
         this.bobAngle += this.bobStep;
         // bobAngle moves by bobStep for bobPeriod ticks and then reverses, e.g. step 0.5 and
         // period 10 rise 5 degrees, fall 5, and repeat.
         if((this.bobCounter -= 1.0F) <= 0.0F) {
            this.bobCounter = this.bobPeriod;
            this.bobStep = -this.bobStep;
         }

         changed = true;
      }

      if(this.swaying) {
         this.sway += this.swayStep;
         // sway moves back and forth, clamped to minSway and maxSway and reversing at each bound.
         if(this.sway >= this.maxSway) {
            this.sway = this.maxSway;
            this.swayStep = -this.swayStep;
         } else if(this.sway <= this.minSway) {
            this.sway = this.minSway;
            this.swayStep = -this.swayStep;
         }

         changed = true;
      }

      if(changed) {
         // Vertex positions are recomputed in update, not here.
         this.paint();
      }

   }

   public final boolean isEnabled() {
      return this.visible;
   }

   public final void onNotify(int frame) {
      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         ((SceneNode)this.children.elementAt(index)).onUpdate();
      }

   }

   public final void startRotation(float minRotation, float maxRotation) {
      this.minRotation = minRotation;
      this.maxRotation = maxRotation;
      this.rotateStep = 1.0F;
      this.rotating = true;
   }

   public final void stopRotation() {
      this.rotating = false;
   }

   public final void startBobbing(float step, int period) {
      this.bobStep = step;
      // bobCounter starts full, so the first swing lasts a whole period.
      this.bobPeriod = this.bobCounter = period;
      this.bobbing = true;
   }

   public final void stopBobbing() {
      this.bobbing = false;
   }

   public final void startSway(float minSway, float maxSway, float step) {
      // sway keeps its current value and is clamped at the first step that reaches a bound.
      this.swayStep = step;
      this.minSway = minSway;
      this.maxSway = maxSway;
      this.swaying = true;
   }

   public final void stopSway() {
      this.swaying = false;
   }
}
