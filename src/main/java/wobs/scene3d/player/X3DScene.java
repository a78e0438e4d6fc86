/*
 * Runs the per-frame logic of a scene graph whose root is this node. newFrame applies queued field
 * events and turns key and mouse state into pending motion. It then advances type-48 nodes, pushes
 * dirty fields along their routes, and smooths the motion into velocities that move the bound
 * viewpoint, with floor following and collision tests in one navigation style. It then rebuilds
 * the view matrices and tests volume sensors against the viewer's path. endOfFrame picks touch
 * sensors and clears dirty flags. newFrame resets the per-frame flags and the
 * accessedFields/changedFields sets, so it has to run before endOfFrame in a frame.
 */
package wobs.scene3d.player;

import com.galnotec.player.WfImage;

import java.awt.Font;
import java.text.NumberFormat;

/**
 This class represents the root node of an X3D scene.
*/

public class X3DScene extends X3DNode
{
  /**
   * Read only by needsRendering; while true, the scene reports that it needs rendering on every
   * frame.
   */
  public boolean isStreaming;
/** Whether the viewpoint is currently moved by user navigation */
  protected boolean navigating;
/** Whether children were added or removed from event-passing nodes during the current frame */
  protected boolean childrenChanged;
/** Whether one of the shape parts has been replaced in the scene during the current frame */
  protected boolean shapeChanged;
/** Whether the current view point is being animated towards a new location */
  protected boolean viewpointAnimating;
/** Whether the user is currently over a sensor component in the scene */
  protected boolean overSensor;

  /**
   * Reset to false by newFrame, then set by updateNavigationState when keymap entry 20 is active
   * or navMode is 8.
   */
  protected boolean navModeLocked;

  /** Whether the scene could have changed and needs to be re-rendered */
  private boolean needsUpdate = true;
/** Fields that are the source of at least one route */
  public ArrayWrapper.Obj routedFields = new ArrayWrapper.Obj(1);
  /**
   * Font hints are copied into every clone and USE instance made by this class; nothing else here
   * reads them.
   */
  protected int fontSizeHint = 18;
  protected int fontScaleHint = 16;
  public Vertex3D_fp activeTouchPoint = new Vertex3D_fp();
  /**
   * Cursor id of the sensor under the pointer, taken from the sensor's int field 7; -1 after
   * newFrame when no sensor claims the pointer.
   */
  protected int sensorCursor;
  /**
   * Cleared by newFrame; updateSensorPicking counts reaching this node as a touch, which then
   * bubbles up to the sensors above it.
   */
  public X3DNode touchedShape;
  /**
   * Fixed-point touch data (position, normal x/y, texture coordinates) copied into the hit fields
   * of type-49 sensors when the pointer moves.
   */
  protected Vertex3D_fp touchPoint = new Vertex3D_fp();
  /**
   * Radian offsets added by viewpointRotN and applied on top of the viewpoint orientation in
   * updateViewpointMatrix; resetViewpointTransformation zeroes them.
   */
  protected float yawOffset, pitchOffset;
  /**
   * A negative value turns off the z-distance blend in updateViewpointMatrix; values from 0 to 1
   * weight the viewpoint's float field 12 against the distance dz.
   */
  protected float transitionProgress = -1.f;
  /**
   * Scratch result of the floor search; y is preset to Integer.MIN_VALUE so that an unchanged
   * value means no floor face was found.
   */
  private Point3D_fp floorPoint = new Point3D_fp();

  /** Current time. Used to compute animation. */
  protected double currentTime = -1.;

  /**
   * The first 12 entries are copied from viewpointMatrix when a viewpoint is bound;
   * animateViewpoint also uses entries 12 to 14 as scratch for transformed vectors.
   */
  private float startMatrix[] = new float[16], endMatrix[] = new float[16];
  /**
   * Field-0 values of the old and new viewpoint; animateViewpoint blends between them by the
   * transition factor.
   */
  private float startValue, endValue;
  /**
   * Time at which the current viewpoint transition began, or -1 when none; animateViewpoint
   * detects the first transition frame by comparing it with currentTime.
   */
  private double transitionStart = -1.;

  /** Field events queued for processing in the next frame */
  protected Hash fieldEventQueue = new Hash();

  /** Matrix that maps the point in WC to the current view point */
  private float viewpointMatrix[] = new float[16], viewpointInvMatrix[] = new float[16];
  /**
   * Both hashes are used as sets, keyed and valued by the field. changedFields stops
   * propagateEvent from passing one field on twice in a pass, which ends route cycles;
   * accessedFields collects every field touched so endOfFrame can clear their dirty flags.
   */
  private Hash accessedFields = new Hash(),
               changedFields = new Hash();
  /**
   * Scratch matrices shared by most methods here; each method fills tempMatrix and reads it back
   * before calling another method that also writes it.
   */
  public float tempMatrix[] = new float[16];
  public int tempIntMatrix[] = new int[16];
  /**
   * Sensor that captured the mouse press; while it is set, other sensors ignore touches until the
   * mouse is released.
   */
  private X3DNode activeSensor;
  protected String label;

/** Current navigation mode. */
  public int navMode = 0;
  /**
   * Mouse navigation mode for this frame (0, 1, 2, 20 or 22), or -1 when the mouse does not
   * navigate.
   */
  public int mouseNavMode = -1;

  /**
   * Smoothed velocities, updated from the pending values by updateNavigation and snapped to zero
   * below a threshold.
   */
  private float moveVelocityX,
                moveVelocityY,
                moveVelocityZ,
                rotVelocityX,
                rotVelocityY,
                rotVelocityZ;
  /**
   * Input gathered during one frame by applyNavKey and accumulateMouseNav; updateNavigation
   * consumes it and resets it to zero.
   */
  private float pendingMoveX,
                pendingMoveY,
                pendingMoveZ,
                pendingRotX,
                pendingRotY,
                pendingRotZ;
  /**
   * Event state given to the latest newFrame call; navigation and picking read it until the next
   * frame replaces it.
   */
  private EventState eventState;
  /**
   * Set by switchToMeasureMode; not otherwise read here.
   */
  public NumberFormat format;
  /**
   * Drag deltas summed across frames for ramped navigation; accumulateMouseNav resets them once no
   * mouse mode is active.
   */
  private int accumDy = 0,
              accumDx = 0;
  /**
   * Fixed-point ray and plane buffers: x, y, z hold a point and nx, ny, nz a direction or face
   * normal, scaled by 0x8000.
   */
  private Vector3D_fp pickOrigin = new Vector3D_fp(),
                      facePlane = new Vector3D_fp();
  /**
   * Fixed-point copies of the three vertices of the triangle being tested for edge and vertex
   * contacts.
   */
  private Point3D_fp triStartPoint = new Point3D_fp(),
                     triMidPoint = new Point3D_fp(),
                     triEndPoint = new Point3D_fp();
  /**
   * Receives the intersection point from intersectPlane or intersectRay in x, y, z; the face
   * normal is then written into nx, ny, nz before intersectTriangle is called.
   */
  private Vector3D_fp hitNormal = new Vector3D_fp();
  /**
   * Output buffer for intersectTriangle; no method here reads it back.
   */
  private Point3D_fp hitPoint = new Point3D_fp();
  /**
   * Reused on every call to getViewpointWorldPosition, so callers that keep a position across
   * later calls copy it first.
   */
  private float viewpointPosition[] = new float[3];
  /**
   * Viewer position from the previous frame for the volume sensor path; bindViewpoint sets it to
   * null, so the first frame after a bind tests a zero-length path.
   */
  private float[] lastViewpointPosition;
  /**
   * Bound viewpoint node; newFrame, navigation and the matrix updates read it without a null
   * check, so a viewpoint has to be bound before the first frame.
   */
  protected X3DNode viewpointNode;

  /** Whether texture transfomations should be antialiased or not. This is a global
   * property of the scene that can be set by the player. true == antialiased,
   * false == not */
  protected boolean textureAntialias;

  /**
   * Adds a new field event to the queue of the specified field.
   */
  public void addToFieldEventQueue(X3DField field, Object data)
  {
    // Keyed by field, so a second event for the same field before the next frame replaces the
    // first; newFrame drains the queue under the same lock.
    synchronized(fieldEventQueue)
    {
      // The event is stamped with the scene time current when it is queued, not with the time of
      // the frame that applies it.
      fieldEventQueue.put(field, new X3DFieldEvent(field, currentTime,
                                                   data));
    }
  }

  /**
   * Retrieves the field event that is currently queued for the specified field.
   */
  public X3DFieldEvent getFieldEvent(X3DField field)
  {
    // Returns null when no event is pending for the field.
    synchronized(fieldEventQueue)
    {
      return (X3DFieldEvent)fieldEventQueue.get(field);
    }
  }

  /**
   * Sets textureAntialias
   * @param textureAntialias boolean
   *   boolean value to set
   */
  public void setTextureAA(boolean textureAntialias)
  {
    this.textureAntialias = textureAntialias;
  }

  /**
  Initializes the measurement mode.
  */
  public void switchToMeasureMode(int left, int top,
                                  int right, int bottom,
                                  int textColor,
                                  Font font,
                                  NumberFormat format,
                                  double streamingScale)
  {
    // navMode 16 is the value that updateNavigationState, updateSensorPicking and isOverSensor
    // check to stop navigation and picking.
    navMode = 16;

    // Each measurement parameter goes into a fixed field of child node 5: the bounds, the text
    // colour, the font as name, size and style, and the scale narrowed to float.
    getNode(5).getField(28).set(left);
    getNode(5).getField(29).set(top);
    getNode(5).getField(30).set(right);
    getNode(5).getField(31).set(bottom);
    getNode(5).getField(32).set(textColor);
    getNode(5).getField(33).set(font.getName());
    getNode(5).getField(35).set(font.getSize());
    getNode(5).getField(34).set(font.getStyle());
    getNode(5).getField(37).set((float)streamingScale);
    this.format = format;
  }

////////////////////////////////////////////////////////////////////////////////
// X3DScene methods
////////////////////////////////////////////////////////////////////////////////


  public X3DScene(String label, X3DField[] fields)
  {
    // Type code 54 is the code processDirtyFields and collectNodes test to skip this node's field
    // 3, and findAllTextureNodes tests to follow its node 5.
    super(label, 54, fields);
  }

/** Returns a new object array containing all the accessed fields.
    This also resets the accessed fields.
 */
  protected ArrayWrapper.Obj getAccessedFields()
  {
    // A new list is built on each call; clearing the set afterwards means the next call returns
    // only fields accessed since this one.
    ArrayWrapper.Obj fields = new ArrayWrapper.Obj(1);

    for(Hash.Enum e = accessedFields.keys();
        e.hasMoreElements();)
    {
      fields.add(e.nextElement());
    }

    accessedFields.clear();
    return fields;
  }

  /**
   * Steps run in a fixed order: reset per-frame state, apply queued events, read input, advance
   * timers, propagate dirty fields, update the background, navigate, transform, follow the floor,
   * rebuild the view matrix and test volume sensors. Propagation comes after the timers so their
   * outputs reach routes in the same frame.
   */
  public void newFrame(double time, EventState eventState)
  {
    // Every per-frame flag and set is reset here, so anything set before newFrame is lost.
    currentTime = time;
    this.eventState = eventState;
    childrenChanged = false;
    shapeChanged = false;
    overSensor = false;
    navModeLocked = false;
    sensorCursor = -1;
    accessedFields.clear();
    changedFields.clear();
    touchedShape = null;

    // Drains the whole queue under its lock, so events queued while it runs wait for the next
    // frame.
    synchronized(fieldEventQueue)
    {
      for(Hash.Enum e = fieldEventQueue.keys();
          e.hasMoreElements();)
      {
        X3DField field = (X3DField)e.nextElement();
        X3DFieldEvent fieldEvent = (X3DFieldEvent)fieldEventQueue.get(field);
        // The entry is removed before the image check, so an event skipped below is dropped rather
        // than kept for a later frame.
        fieldEventQueue.remove(field);

        // An event without data triggers the field's set() with no argument.
        if(fieldEvent.getData() == null)
        {
          field.set();
        }
        else
        {
          // A type-4 field whose image is locked does not take the new data.
          if(field.getType() == 4)
          {
            if(field.getImage().isLocked() == true)
            {
              continue;
            }
          }

          field.set(fieldEvent.getData());
        }
      }
    }

    // Input is read first, so the pending motion it gathers is consumed by updateNavigation later
    // in the same frame.
    updateNavigationState();

    // With the initial time of -1, or with zero, no timer advances.
    if(currentTime > 0)
    {
      updateTimeSensors(this);
    }

    processDirtyFields(this);
    updateBackground();
    // Float field 2 of node 2 is the smoothing factor for the velocities; dragging stops the final
    // redraw when motion ends.
    updateNavigation(getNode(2).getFloat(2), eventState.isDragging());
    // Geometry is transformed after navigation so the floor search below sees the new world
    // matrices.
    transform();

    // If the user defined a positive height rather than zero, then try to set
    // back the avatar to the real floor.
    if(getNode(2).getFloatArray(0)[1] > 0 &&
       getNode(2).getString(3).equals(decode("")))
    {
      // Back down the avatar to the floor.
      floorPoint.y = Integer.MIN_VALUE;
      // vp is the shared position array; it is read before move changes the viewpoint.
      float[] vp = getViewpointWorldPosition();
      findFloorPlaneYInScene(this, vp, floorPoint);

      // An unchanged sentinel means no floor face was found, so the viewpoint is not moved.
      if(floorPoint.y > Integer.MIN_VALUE)
      {
        // 3.0517578e-05 is 1/32768 and undoes the 0x8000 fixed-point scale. Example: viewer y 3.0,
        // floor y 1.0, avatar height 1.6 gives move(0, 0.4, 0).
        float height = floorPoint.y * 3.0517578e-05F;
        // Set avatar on the floor
        height = vp[1] - height;
        height -= getNode(2).getFloatArray(0)[1];
        viewpointNode.move(0, height, 0);
      }
    }
    // The floor move changed the viewpoint node, so the view and inverse matrices are rebuilt
    // before volume sensors read the position.
    updateViewpointMatrix();

    // Volume sensors test the segment from last frame's position to the current one; the position
    // is copied because getViewpointWorldPosition returns a shared array.
    if(lastViewpointPosition != null)
    {
      updateVolumeSensors(this, lastViewpointPosition, getViewpointWorldPosition());
      lastViewpointPosition = (float[])ArrayWrapper.copyInto(getViewpointWorldPosition(),
                                                         lastViewpointPosition);
    }
    else
    {
      // First frame after a bind: start and end are the same point, so the sensors only test
      // whether the viewer is inside.
      updateVolumeSensors(this, getViewpointWorldPosition(), getViewpointWorldPosition());
      lastViewpointPosition = (float[])ArrayWrapper.copyInto(getViewpointWorldPosition(),
                                                         new float[getViewpointWorldPosition().length]);
    }
  }

  /**
   * Updates the volume sensor states for the viewer moving from oldVP to newVP.
   */
  private void updateVolumeSensors(X3DNode parent, float[] oldVP, float[] newVP)
  {
    // Handles enabled type-36 nodes (boolean field 2). Field 0 is treated as the box origin and
    // field 1 as its full size, so each axis runs from minus half to plus half of field 1 around
    // field 0.
    if(parent.getType() == 36 &&
       parent.getBoolean(2) == true)
    {
      float[] min = parent.getFloatArray(0);
      float[] max = parent.getFloatArray(1);
      // The parent matrix is copied before inversion so the node's own matrix is left unchanged;
      // the inverse brings viewer positions into the sensor's frame.
      float[] invMat = Math3D.invert((float[])ArrayWrapper.copyInto(parent.getParentMatrix(), new float[16]));
      Math3D.transformPoint(oldVP[0], oldVP[1], oldVP[2], invMat, true);
      float x0, y0, z0;
      // Each transformed point is read back from elements 12 to 14; x0..z0 is the start point
      // relative to field 0.
      x0 = invMat[12] - min[0];
      y0 = invMat[13] - min[1];
      z0 = invMat[14] - min[2];
      Math3D.transformPoint(newVP[0], newVP[1], newVP[2], invMat, true);
      float x1, y1, z1;
      // x1..z1 is the motion vector from start to end, normalized below.
      x1 = invMat[12] - min[0] - x0;
      y1 = invMat[13] - min[1] - y0;
      z1 = invMat[14] - min[2] - z0;
      float len = Math3D.length(x1, y1, z1);
      float invLen;

      // A zero-length move gives invLen 0, so every direction component becomes zero and each axis
      // uses the containment test instead of the slab test.
      if(Math.abs(len) > 0.0000000001)
      {
        invLen = 1 / len;
      }
      else
      {
        invLen = 0;
      }

      x1 *= invLen;
      y1 *= invLen;
      z1 *= invLen;
      float tNear, tFar;
      tNear = Float.NEGATIVE_INFINITY;
      tFar = Float.POSITIVE_INFINITY;
      boolean inBox = true;

      // Slab test: each axis clips the ray's parameter range to the part between that axis's two
      // planes. Example: half size 1, start x0 -3, direction +1, length 4 gives t from 2 to 4;
      // tNear 2 is not beyond 4 and tFar is not below 0, so the path enters the box.
      for(int i = 0; i < 3; i++)
      {
        float origin, direction;
        origin = -(i == 0 ? x0 : i == 1 ? y0 : z0);
        direction = i == 0 ? x1 : i == 1 ? y1 : z1;

        if(Math.abs(direction) > 0.0000000001)
        {
          // origin is the negated start coordinate, so (origin ± half)/direction is the ray
          // parameter where the path crosses each plane.
          float t1 = (origin + max[i]/2) / direction;
          float t2 = (origin - max[i]/2) / direction;

          if(t1 > t2)
          {
            float w = t1;
            t1 = t2;
            t2 = w;
          }

          if(t1 > tNear)
          {
            tNear = t1;
          }

          if(t2 < tFar)
          {
            tFar = t2;
          }

          if(tNear > tFar)
          {
            inBox = false;
          }

          if(tNear > len)
          {
            inBox = false;
          }

          if(tFar < 0)
          {
            inBox = false;
          }
        }
        else
        {
          // With no motion on this axis, the start coordinate has to lie between minus and plus
          // half the size.
          if(-origin - max[i]/2 > 0 || -origin + max[i]/2 < 0)
          {
            inBox = false;
          }
        }
      }

      // Edge-triggered: field 3 changes only on entry or exit, and field 6 or field 7 records the
      // time of that change.
      if(inBox == true)
      {
        if(parent.getBoolean(3) == false)
        {
          parent.getField(3).set(true);
          parent.getField(6).set(currentTime);
        }
      }
      else
      {
        if(parent.getBoolean(3) == true)
        {
          parent.getField(3).set(false);
          parent.getField(7).set(currentTime);
        }
      }
    }

    // Recursively invoke event handlers of child nodes.
    for(int i = 0; i < parent.getChildren().length; i++)
    {
      updateVolumeSensors(parent.getChildren()[i], oldVP, newVP);
    }
  }

  /**
   * Advances the time sensors in the scene to the current time.
   */
  private void updateTimeSensors(X3DNode parent)
  {
    // Handles type-48 nodes: double 0 is the cycle length, 3 the start time, 4 the stop time,
    // boolean 7 the running state; cycleIndex counts cycles since the start, fraction included.
    if(parent.getType() == 48)
    {
      double cycle = parent.getDouble(0);
      boolean running = parent.getBoolean(7);
      double startTime = parent.getDouble(3);
      double stopTime = parent.getDouble(4);
      double cycleIndex = 0;
      cycleIndex = (currentTime - startTime) / cycle;

      // Only nodes with boolean field 1 set are advanced; all children are still visited below.
      if(parent.getBoolean(1) == true)
      {
        boolean loopEnd = parent.getBoolean(2);

        // A stop time at or before the start means no stop: boolean 2 turns it into 1E99,
        // otherwise the node runs a single cycle. Example: start 10, cycle 2, boolean 2 false
        // gives stop 12.
        if(stopTime <= startTime)
        {
          if(loopEnd)
          {
            stopTime = 1E99;
          }
          else
          {
            stopTime = startTime + cycle;
          }
        }

        // Is a cycle starting?
        if(running == false && currentTime >= startTime && currentTime < stopTime)
        {
          // Switches the running field on when the current time enters the start to stop window.
          parent.getField(7).set(true);
          running = true;

          // Re-activated continuous animation? Set start time to now!
          if(loopEnd)
          {
            // A node with boolean 2 set restarts from the current time, written back to field 3,
            // so its cycles count from now.
            startTime = currentTime;
            parent.getField(3).set(startTime);
            cycleIndex = 0;
          }
        }

        // Fractional part of the cycle count, narrowed to float.
        float cycleTime = (float)(cycleIndex - Math.floor(cycleIndex));

        // An exact cycle boundary after the start reports 1 instead of 0. Example: start 10, cycle
        // 2, time 14 gives index 2 and fraction 1.
        if(cycleTime == 0. && currentTime > startTime)
        {
          cycleTime = 1;
        }

        // Update current time and fraction
        if(running)
        {
          // Past the stop time the node stops running and reports a final fraction of 1.
          if(currentTime >= stopTime)
          {
            parent.getField(7).set(false);

            cycleTime = 1;
          }

          // Field 8 holds the current time clamped to the stop time, field 6 the fraction.
          parent.getField(8).set(Math.min(currentTime, stopTime));
          parent.getField(6).set(cycleTime);

          // Field 9 holds the count of cycles started. When the integer index passes it, field 5
          // gets the start time of the current cycle. Example: start 10, cycle 2, time 15.5 gives
          // index 2.75, field 5 set to 14, then field 9 set to 3.
          if(loopEnd && parent.getInt(9) < (int)cycleIndex)
          {
            parent.getField(5).set(startTime + (int)cycleIndex * cycle);
          }

          parent.getField(9).set(1 + (int)cycleIndex);
        }
      }
    }

    // Children are searched even below nodes that are not advanced.
    for(int i = 0; i < parent.getChildren().length; i++)
    {
      updateTimeSensors(parent.getChildren()[i]);
    }
  }

  /**
   * Walks the node graph through fields of type 3 or 14 and passes every dirty field to
   * propagateEvent; field 3 of a type-54 node is never followed. A node reached through several
   * fields is visited once per path, but changedFields keeps each field from propagating twice.
   */
  private void processDirtyFields(X3DNode parent)
  {
    for(int f = 0; f < parent.getFieldsCount(); f++)
    {
      if(parent.getType() == 54 &&
         f == 3)
      {
        continue;
      }

      // Dirty fields are propagated before their nested nodes are searched, so routed values may
      // reach nodes visited later in the same walk.
      if(parent.getField(f).dirty == true)
      {
        propagateEvent(parent.getField(f));
      }

      if(parent.getField(f).getType() == 3 ||
         parent.getField(f).getType() == 14)
      {
        for(int v = 0; v < parent.getValuesCount(f); v++)
        {
          if(parent.getNodeArray(f)[v] != null)
          {
            processDirtyFields(parent.getNodeArray(f)[v]);
          }
        }
      }
    }
  }

  /**
   * Records the field as accessed on every call, but runs the handling below only the first time a
   * field is seen in a pass; that stops route cycles from recursing forever.
   */
  private void propagateEvent(X3DField f)
  {
    accessedFields.put(f, f);

    if(changedFields.get(f) == null)
    {
      changedFields.put(f, f);

      // A change to this scene's field 8 makes invalidateFaceSets mark the face sets below the
      // scene.
      if(f.equals(getField(8)))
      {
        invalidateFaceSets(this);
      }

      X3DNode p = f.getParent();

      // Stopping a running time sensor: stop at the end of the current cycle.
      if(p.getType() == 48 &&
         f.getIndexInNode() == 2 &&
         p.getBoolean(7) &&
         f.getBoolean() == false)
      {
        // Boolean field 2 of a running type-48 node set to false moves its stop time to the end of
        // the current cycle. Example: start 10, cycle 2, time 13 gives index 1.5, rounded up to 2,
        // so the stop time is 14.
        double cycle = p.getDouble(0);
        double startTime = p.getDouble(3);
        double cycleIndex = 0;
        cycleIndex = (currentTime - startTime) / cycle;
        double stopTime = startTime + (cycle * Math.ceil(cycleIndex));

        p.getField(4).set(stopTime);
        // The new stop time is propagated explicitly so routes from field 4 see it in this pass.
        propagateEvent(p.getField(4));
      }

      // Field 0 of an interpolator is its input fraction, so a change recomputes the output.
      if(X3DNode.isInterpolator(p.getType()) &&
         f.getIndexInNode() == 0)
      {
        interpolate(f);
      }

      // Types 39, 50 and 10, or any change to a node's own children field, count as a structure
      // change for updateBackground.
      if(p.getType() == 39 ||
         p.getType() == 50 ||
         p.getType() == 10 ||
         p.getChildrenIndex() == f.getIndexInNode())
      {
        childrenChanged = true;
      }

      // Replaced shape?
      if(p.getType() == 25 &&
         f.getIndexInNode() == 5)
      {
        shapeChanged = true;
      }

      // Bind viewpoint?
      if(p.getType() == 51 &&
         f.getIndexInNode() == 6 &&
         f.getBoolean() == true)
      {
        // Binding runs only when field 6 of a type-51 node becomes true.
        bindViewpoint(p);
      }

      // Logic nodes react after the built-in cases, and before the event is sent on along its
      // routes.
      processLogicNode(f);

      // Forward the event along its routes.
      X3DField child;

      // Each route target copies the source value and is propagated in turn, depth first, so a
      // long chain of routes nests this recursion.
      for(int i = 0; i < f.getRoutesCount(); i++)
      {
        child = f.getRouteAt(i);

        // Skip routes into the timing fields of a running time sensor.
        if(child.getParent().getType() == 48 &&
           child.getParent().getBoolean(7) &&
           (child.getIndexInNode() == 0 ||
            child.getIndexInNode() == 3 ||
            (child.getIndexInNode() == 4 &&
             f.getDouble() < child.getParent().getDouble(3))))
        {
          // A running type-48 node ignores routed values for fields 0 and 3, and for field 4 when
          // the new stop time is earlier than its start time.
          continue;
        }

        child.set(f);
        propagateEvent(child);
      }
    }
  }

  /**
   * Computes the output value of an interpolator node from its fraction field.
   *
   * @param f the fraction field
   */
  private void interpolate(X3DField f)
  {
    // Field 1 holds the keys, field 2 the key values and field 3 the output; the output is
    // propagated at the end.
    float fraction = f.getFloat();
    float keyValues[] = f.getParent().getFloatArray(1);

    // With no keys or no key values the output is left unchanged and nothing is propagated.
    if(keyValues.length <= 0 || f.getParent().getValuesCount(2) <= 0)
    {
      return;
    }

    int index = 0;

    // Linear search for the first key not below the fraction; index equals the key count when the
    // fraction lies past the last key.
    while(fraction > keyValues[index])
    {
      if(++index == keyValues.length)
      {
        break;
      }
    }

    // Rescales the fraction to the span between the two keys. Example: keys 0, 0.5, 1 and fraction
    // 0.75 give index 2 and local fraction 0.5.
    if(index > 0 && index < keyValues.length)
    {
      // Interpolate float values.
      fraction = (fraction - keyValues[index - 1]) /
                 (keyValues[index] - keyValues[index - 1]);
    }

    // Type 8 keeps packed int colours; below the first key or past the last the end colour is
    // copied, otherwise blendColor gets a 0 to 255 weight with the upper key's colour first.
    if(f.getParent().getType() == 8)
    {
      int colorKeyValues[] = f.getParent().getIntArray(2);
      f.getParent().getField(3).set(index == 0 ? colorKeyValues[0] :
                                    index == keyValues.length ? colorKeyValues[index - 1] :
                                    Math3D.blendColor((int)(fraction * 255),
                                                      colorKeyValues[index],
                                                      colorKeyValues[index - 1]));
    }
    else if(f.getParent().getField(2).getType() == 21)
    {
      // Type-21 key values are fixed-point ints; nenner is the number of components per key.
      // Example: 6 values for 2 keys give 3 components.
      int vctKeyValues[] = f.getParent().getIntArray(2);
      int nenner = vctKeyValues.length / keyValues.length;
      int v[] = ArrayWrapper.growArray(f.getParent().
                                    getIntArray(3), nenner);

      if(index == 0)
      {
        ArrayWrapper.copyArray(vctKeyValues, 0, v, 0, nenner);
      }
      else if(index == keyValues.length)
      {
        ArrayWrapper.copyArray(vctKeyValues, (index - 1) * nenner, v, 0, nenner);
      }
      else
      {
        // The fraction becomes a 0x8000-scaled fixed-point weight for multiplyFixed, so each
        // component is lower + (upper - lower) * fraction.
        int fp = (int)(fraction * 32768.0f);

        for(int i = 0; i < nenner; i++)
        {
          int offset = nenner * (index - 1) + i;
          v[i] = vctKeyValues[offset] +
                 Point3D_fp.multiplyFixed(vctKeyValues[offset + nenner] -
                                  vctKeyValues[offset], fp);
        }
      }

      f.getParent().getField(3).set(v);
    }
    else
    {
      float vctKeyValues[] = f.getParent().getFloatArray(2);
      int nenner = vctKeyValues.length / keyValues.length;
      float v[] = ArrayWrapper.growArray(f.getParent().
                                      getFloatArray(3), nenner);

      if(index == 0)
      {
        ArrayWrapper.copyArray(vctKeyValues, 0, v, 0, nenner);
      }
      else if(index == keyValues.length)
      {
        ArrayWrapper.copyArray(vctKeyValues, (index - 1) * nenner, v, 0, nenner);
      }
      else
      {
        // Type 30 blends four-component keys with slerp at offsets (index-1)*4 and index*4; the
        // other types blend component by component.
        if(f.getParent().getType() == 30)
        {
          Math3D.slerp(fraction, vctKeyValues, (index - 1) * 4, vctKeyValues, index * 4, v);
        }
        else
        {
          for(int i = 0; i < nenner; i++)
          {
            int offset = nenner * (index - 1) + i;
            v[i] = vctKeyValues[offset] +
                   fraction *
                   (vctKeyValues[offset + nenner] -
                    vctKeyValues[offset]);
          }
        }
      }

      f.getParent().getField(3).set(v);
    }

    // Propagating the output lets routes from field 3 carry the new value in the same pass.
    propagateEvent(f.getParent().getField(3));
  }

  /**
   * Handles events on logic and sequencer nodes.
   *
   * @param f the changed field
   */
  private void processLogicNode(X3DField f)
  {
    // Dispatches on node type; several handlers below can set output fields and propagate them in
    // the same call.
    X3DNode p = f.getParent();

    // Type 58, field 0: sets field 3 to true when boolean 0 is true and field 1 to true when it is
    // false; field 2 always gets its negation.
    if(p.getType() == 58 &&
       f.getIndexInNode() == 0)
    {
      if(p.getBoolean(0) == true)
      {
        p.getField(3).set(true);
        propagateEvent(p.getField(3));
      }
      else
      {
        p.getField(1).set(true);
        propagateEvent(p.getField(1));
      }

      p.getField(2).set(!p.getBoolean(0));
      propagateEvent(p.getField(2));
    }

    // Type 59 steps through the keys in field 3 from the fraction in field 2. Field 0 steps
    // forward with wrap to the first key, field 1 steps back with wrap to the last, and field 5
    // outputs entry keyIndex of boolean array 4.
    if(p.getType() == 59)
    {
      float fraction = p.getFloat(2);
      float key[] = p.getFloatArray(3);
      int keyIndex = 0;

      // Finds the first key not below the fraction, clamped to the last index. Example: keys 0,
      // 0.5, 1 and fraction 0.5 give index 1; a field 0 event moves to key 1.0 and a field 1 event
      // to key 0.
      while(fraction > key[keyIndex])
      {
        if(++keyIndex == key.length)
        {
          keyIndex--;
          break;
        }
      }

      if(f.getIndexInNode() == 0)
      {
        if(++keyIndex >= key.length)
        {
          keyIndex = 0;
        }

        float v = key[keyIndex];
        // The new fraction is stored in field 2 without being propagated; only the output field 5
        // is propagated below.
        p.getField(2).set(v);
      }

      if(f.getIndexInNode() == 1)
      {
        // Stepping back before the first key wraps to the last one.
        float v;

        if(--keyIndex > -1)
        {
          v = key[keyIndex];

        }
        else
        {
          keyIndex = key.length - 1;
          v = key[keyIndex];
        }

        p.getField(2).set(v);
      }

      if(f.getIndexInNode() == 2 || f.getIndexInNode() == 0 || f.getIndexInNode() == 1)
      {
        p.getField(5).set(p.getBooleanArray(4)[keyIndex]);
        propagateEvent(p.getField(5));
      }
    }

    // Type 60 flips boolean field 1 when field 0 becomes true; false values are ignored.
    if(p.getType() == 60 &&
       f.getIndexInNode() == 0 &&
       f.getBoolean())
    {
      p.getField(1).set(!p.getBoolean(1));
      propagateEvent(p.getField(1));
    }

    // Type 61 sets field 1 to true for any change of field 0.
    if(p.getType() == 61 &&
       f.getIndexInNode() == 0)
    {
      p.getField(1).set(true);
      propagateEvent(p.getField(1));
    }

    // Type 62 works like type 59, except that its output comes from int array 4.
    if(p.getType() == 62)
    {
      float fraction = p.getFloat(2);
      float key[] = p.getFloatArray(3);
      int keyIndex = 0;

      while(fraction > key[keyIndex])
      {
        if(++keyIndex == key.length)
        {
          keyIndex--;
          break;
        }
      }

      if(f.getIndexInNode() == 0)
      {
        if(++keyIndex == key.length)
        {
          keyIndex = 0;
        }

        float v = key[keyIndex];
        p.getField(2).set(v);
      }

      if(f.getIndexInNode() == 1)
      {
        float v;

        if(--keyIndex == -1)
        {
          keyIndex = key.length - 1;
          v = key[keyIndex];

        }
        else
        {
          v = key[keyIndex];
        }

        p.getField(2).set(v);
      }

      if(f.getIndexInNode() == 2 ||
         f.getIndexInNode() == 0 ||
         f.getIndexInNode() == 1)
      {
        p.getField(5).set(p.getIntArray(4)[keyIndex]);
        propagateEvent(p.getField(5));
      }
    }

    // Type 63 copies int field 1 into field 2 when field 0 changes.
    if(p.getType() == 63 &&
       f.getIndexInNode() == 0)
    {
      p.getField(2).set(p.getInt(1));
      propagateEvent(p.getField(2));
    }

    // Type 64 stamps field 1 with the current time when field 0 changes.
    if(p.getType() == 64 &&
       f.getIndexInNode() == 0)
    {
      p.getField(1).set(currentTime);
      propagateEvent(p.getField(1));
    }
  }

  /**
   * Switches the bound viewpoint to p and starts a transition when p asks for one. The view matrix
   * is taken before the switch as the start, and after the switch as the end.
   */
  private void bindViewpoint(X3DNode p)
  {
    // Reset navigation velocities.
    rotVelocityX = rotVelocityY = rotVelocityZ = 0.0f;
    // Zeroing the velocities stops motion from the old viewpoint from carrying into the new one.
    moveVelocityX = moveVelocityY = moveVelocityZ = 0.0f;

    // Remember the old view as start of a transition.
    ArrayWrapper.copyArray(viewpointMatrix, 0, startMatrix, 0, 12);
    // Field 0 of the old viewpoint is the start value of the blend that animateViewpoint performs
    // on field 0.
    startValue = viewpointNode.getFloat(0);

    // Finish a running transition.
    if(viewpointAnimating)
    {
      // An unfinished transition jumps the old viewpoint's field 0 to its target value before the
      // switch.
      viewpointNode.getField(0).set(endValue);
      propagateEvent(viewpointNode.getField(0));
    }

    viewpointAnimating = false;
    // The old viewpoint's local matrix and the yaw and pitch offsets are cleared before
    // viewpointNode changes.
    resetViewpointTransformation();

    viewpointNode = p;
    // A null last position makes the next newFrame test volume sensors along a zero-length path
    // instead of a jump between viewpoints.
    lastViewpointPosition = null;

    // Update view point matrix
    updateViewpointMatrix();

    // Animate towards the new viewpoint if it asks for a transition.
    if(p.getBoolean(15) == true && currentTime > 0.)
    {
      // A transition needs boolean 15 and a positive scene time; updateViewpointMatrix has just
      // run with animation off, so viewpointMatrix holds the new viewpoint's view as the end.
      viewpointAnimating = true;
      ArrayWrapper.copyArray(viewpointMatrix, 0, endMatrix, 0, 12);
      endValue = p.getFloat(0);
      transitionStart = currentTime;
    }
    else
    {
      transitionStart = -1.;
    }

    // Without a transition field 6 is reset and propagated now; with one, animateViewpoint resets
    // it when the blend reaches 1.
    if(p.getBoolean(15) == false)
    {
      p.getField(6).set(false);
      propagateEvent(p.getField(6));
    }
  }

  /** Builds the navigation state from the current key and mouse states. */
  private void updateNavigationState()
  {
    // Int field 6 of node 2 is a table of key and state codes; entries 0, 1, 2, 20 and 22 drive
    // the mouse modes, entries 3 to 22 are tested as keys, and 0 marks an unused entry.
    int keymap[] = getNode(2).getIntArray(6);
    // Counts down from 22 and stops at the highest matching entry, so that entry wins over lower
    // ones; with no match keystate ends at 2, which no case below handles.
    int keystate = 23;

    // Find *last* pressed navigation keys.
    while(--keystate >= 3)
    {
      if(keymap[keystate] != 0 &&
         eventState.matchesKey(keymap[keystate]))
      {
        break;
      }
    }

    // Now build and set navigation state values.
    if(keystate == 21)
    {
      // Keys 21, 19, 15, 16, 17 and 18 select navMode 16, 0, 1, 2, 4 and 8; later tests win only
      // because each checks a different value.
      navMode = 16;
    }

    if(keystate == 19)
    {
      navMode = 0;
    }

    if(keystate == 15)
    {
      navMode = 1;
    }

    if(keystate == 16)
    {
      navMode = 2;
    }

    if(keystate == 17)
    {
      navMode = 4;
    }

    if(keystate == 18)
    {
      navMode = 8;
    }

    // Held states are tested in order 0, 1, 2, 20, 22, so a later match overrides an earlier one.
    mouseNavMode = -1;

    if(eventState.matchesState(keymap[0]))
    {
      mouseNavMode = 0;
    }

    if(eventState.matchesState(keymap[1]))
    {
      mouseNavMode = 1;
    }

    if(eventState.matchesState(keymap[2]))
    {
      mouseNavMode = 2;
    }

    if(eventState.matchesState(keymap[20]))
    {
      mouseNavMode = 20;
    }

    // Java's && binds tighter than ||, so entry 22 matches as a held state, or as a key while not
    // dragging.
    if(eventState.matchesState(keymap[22]) ||
       eventState.matchesKey(keymap[22]) &&
       !eventState.isDragging())
    {
      mouseNavMode = 22;
    }

    // Clicks are tried only when no held state matched.
    if(mouseNavMode < 0)
    {
      if(eventState.matchesClick(keymap[0]))
      {
        mouseNavMode = 0;
      }

      if(eventState.matchesClick(keymap[1]))
      {
        mouseNavMode = 1;
      }

      if(eventState.matchesClick(keymap[2]))
      {
        mouseNavMode = 2;
      }
    }

    // Releasing the mouse while key entry 20 matches locks the navigation mode for this frame.
    if(eventState.isMouseReleased())
    {
      if(eventState.matchesKey(keymap[20]))
      {
        navModeLocked = true;
      }
    }

    // No navigation while the viewpoint is animated or while measuring.
    if(viewpointAnimating ||
       navMode == 16)
    {
      // While the viewpoint is animating or in measure mode, keys and mouse are ignored.
      keystate = -1;
      mouseNavMode = -1;
    }
    else if(navMode == 8)
    {
      keystate = -1;
      mouseNavMode = -1;
      // navMode 8 ignores input and keeps the mode locked.
      navModeLocked = true;
    }
    else
    {
      // Modes 1, 2 and 4 force mouse modes 0, 1 and 2, but only while the mouse button is down.
      navModeLocked = mouseNavMode == 20;

      if(navMode == 1)
      {
        mouseNavMode = 0;
      }

      if(navMode == 2)
      {
        mouseNavMode = 1;
      }

      if(navMode == 4)
      {
        mouseNavMode = 2;
      }

      if(eventState.isMouseDown() == false &&
         (navMode == 1 ||
          navMode == 2 ||
          navMode == 4))
      {
        mouseNavMode = -1;
      }
    }

    // A key step of 10 units; a keystate of -1 or 2 changes nothing in applyNavKey.
    applyNavKey(keystate, 10);
    accumulateMouseNav(mouseNavMode, eventState.getDeltaX(), eventState.getDeltaY());
  }

  private void accumulateMouseNav(int mouseNavMode, int dx, int dy)
  {
    // Chooses between the two navigation styles by comparing string field 3 of node 2 with the
    // decoded constant; the same test picks the style in navigation, matrix updates and floor
    // following.
    if(getNode(2).getString(3).equals(decode("")))
    {
      // First style: mode 0 moves along z by dy, mode 1 along x and y, mode 2 rotates by half the
      // deltas.
      if(mouseNavMode == 0)
      {
        pendingMoveZ += dy;
      }

      if(mouseNavMode == 1)
      {
        pendingMoveX += dx;
        pendingMoveY += dy;
      }

      if(mouseNavMode == 2)
      {
        pendingRotX += dy / 2.F;
        pendingRotY += dx / 2.F;
      }
    }
    else
    {
      // Second style: deltas are summed over the whole drag so ramped motion grows with total drag
      // distance.
      accumDy += dy;
      accumDx += dx;

      boolean rampMove = getNode(2).getBoolean(10);
      boolean rampRotate = getNode(2).getBoolean(12);

      // With rampMove on, pendingMoveZ gets accumDy/20 per frame instead of this frame's dy.
      // Example: after a 40-pixel drag it gains 2 per frame even when the mouse is still.
      if(mouseNavMode == 0)
      {
        // rotate left/right , walk forward/backward.
        pendingMoveZ += rampMove ?
                        accumDy / 20.f :
                        dy;
        pendingRotY -= rampRotate ?
                       accumDx / 40.f :
                       (dx / 2.f);
      }
      else if(mouseNavMode == 2)
      {
        // rotate X/Y.
        pendingRotX -= rampRotate ?
                       accumDy / 40.f :
                       (dy / 2.f);
        pendingRotY -= rampRotate ?
                       accumDx / 40.f :
                       (dx / 2.f);
      }
      else if(mouseNavMode == 1)
      {
        pendingMoveX += rampMove ?
                        accumDx / 20.f :
                        dx;
      }
      else
      {
        // With no mouse mode, the drag sums are cleared, so the next drag ramps from zero.
        accumDx = 0;
        accumDy = 0;
      }
    }
  }

  /**
   * Adds a step of nav to one pending axis per key: 3/4 z, 5/6 x, 7/8 y, 9/10 x rotation, 11/12 y
   * rotation, 13/14 z rotation.
   */
  protected void applyNavKey(int keystate, float nav)
  {
    // Sync navigation state with key state.
    if(keystate == 19)
    {
      // Repeats the key-to-mode mapping from updateNavigationState except key 21, so calling this
      // alone cannot enter measure mode.
      navMode = 0;
    }

    if(keystate == 15)
    {
      navMode = 1;
    }

    if(keystate == 16)
    {
      navMode = 2;
    }

    if(keystate == 17)
    {
      navMode = 4;
    }

    if(keystate == 18)
    {
      navMode = 8;
    }

    // Keyboard input case.
    if(keystate == 5)
    {
      pendingMoveX -= nav;
    }

    if(keystate == 6)
    {
      pendingMoveX += nav;
    }

    if(keystate == 7)
    {
      pendingMoveY -= nav;
    }

    if(keystate == 8)
    {
      pendingMoveY += nav;
    }

    if(keystate == 3)
    {
      pendingMoveZ -= nav;
    }

    if(keystate == 4)
    {
      pendingMoveZ += nav;
    }

    if(keystate == 9)
    {
      pendingRotX += nav;
    }

    if(keystate == 10)
    {
      pendingRotX -= nav;
    }

    if(keystate == 11)
    {
      pendingRotY += nav;
    }

    if(keystate == 12)
    {
      pendingRotY -= nav;
    }

    if(keystate == 13)
    {
      pendingRotZ += nav;
    }

    if(keystate == 14)
    {
      pendingRotZ -= nav;
    }
  }

  /** Transforms all geometries in the scene. */
  public void transform()
  {
    // The root's world matrix equals its local matrix; each child is given the root's local matrix
    // as its parent transform.
    System.arraycopy(localMatrix, 0, worldMatrix, 0, 16);

    // children
    X3DNode[] children = getChildren();

    for(int i = 0; i < children.length; i++)
    {
      children[i].updateTransform(this, localMatrix, 1, true);
    }

    // The node used as the sky cube in updateBackground is transformed too, although it is not
    // among the children.
    getNode(5).getNode(27).updateTransform(this, localMatrix, 1, true);
  }

  private void invalidateFaceSets(X3DNode p)
  {
    // Calls set() with no argument on field 9 of the type-21 geometry of each type-39 node in the
    // subtree.
    if(p.getType() == 39 && p.getNode(1).getType() == 21)
    {
      p.getNode(1).getField(9).set();
    }

    X3DNode[] children = p.getChildren();

    for(int i = 0; i < children.length; i++)
    {
      invalidateFaceSets(children[i]);
    }
  }

  /**
   * Exponential smoothing with factor k = iterationTime: v = pending*(1-k) + v*k. Example: k 0.8,
   * pending 10, v 0 gives 2; the next frame without input gives 1.6.
   */
  private void updateNavigation(float iterationTime, boolean dragging)
  {
    // Blend the pending navigation input into the velocities.
    rotVelocityX = (pendingRotX * (1.f - iterationTime)) + rotVelocityX * iterationTime;
    rotVelocityY = (pendingRotY * (1.f - iterationTime)) + rotVelocityY * iterationTime;
    rotVelocityZ = (pendingRotZ * (1.f - iterationTime)) + rotVelocityZ * iterationTime;

    // Values below 0.03 snap to zero, so smoothed motion reaches a stop instead of decaying
    // forever.
    if(Math.abs(rotVelocityX) < 0.03)
    {
      rotVelocityX = 0;
    }

    if(Math.abs(rotVelocityY) < 0.03)
    {
      rotVelocityY = 0;
    }

    if(Math.abs(rotVelocityZ) < 0.03)
    {
      rotVelocityZ = 0;
    }

    // Horizontal and vertical motion are scaled by scene float 13 and forward motion by float 12;
    // the stop thresholds use the same factors.
    moveVelocityX =
    (pendingMoveX * getFloat(13) *
     (1.f - iterationTime)) +
    iterationTime *
    moveVelocityX;
    moveVelocityY =
    (pendingMoveY * getFloat(13) *
     (1.f - iterationTime)) +
    iterationTime *
    moveVelocityY;
    moveVelocityZ =
    (pendingMoveZ * getFloat(12) *
     (1.f - iterationTime)) +
    iterationTime *
    moveVelocityZ;

    if(Math.abs(moveVelocityX) < 0.03 * getFloat(13))
    {
      moveVelocityX = 0;
    }

    if(Math.abs(moveVelocityY) < 0.03 * getFloat(13))
    {
      moveVelocityY = 0;
    }

    if(Math.abs(moveVelocityZ) < 0.03 * getFloat(12))
    {
      moveVelocityZ = 0;
    }

    //re-set pending navigation values
    pendingRotX =
    pendingRotY =
    pendingRotZ =
    pendingMoveX =
    pendingMoveY =
    pendingMoveZ = 0.f;

    // Check if the velocities are zero
    if(moveVelocityX == 0 &&
       moveVelocityY == 0 &&
       moveVelocityZ == 0 &&
       rotVelocityX == 0 &&
       rotVelocityY == 0 &&
       rotVelocityZ == 0)
    {
      // Navigation stopped: render once more unless still dragging.
      if(!dragging && navigating)
      {
        // When motion stops and no drag is in progress, needsUpdate forces one more render before
        // navigating turns false.
        needsUpdate = true;
        navigating = false;
      }
    }
    else
    {
      navigating = true;

      if(getNode(2).getString(3).equals(decode("")))
      {
        // First style rotates about the unit axis of the rotation velocity by its length/50, since
        // 1/(50*inverseLength) equals length/50. Example: velocity (3, 4, 0) gives axis (0.6, 0.8,
        // 0) and angle 0.1.
        float iterationFactor = Math3D.inverseLength(
              rotVelocityX,
              rotVelocityY,
              rotVelocityZ);

        if(iterationFactor != 0)
        {
          viewpointRotN(rotVelocityX * iterationFactor,
                        rotVelocityY * iterationFactor,
                        rotVelocityZ * iterationFactor,
                        1.f / (50.f * iterationFactor));
        }

        // Motion is divided by 5, with y and z negated.
        viewpointMove(moveVelocityX / 5, -moveVelocityY / 5, -moveVelocityZ / 5);
      }
      else
      {
        // Second style applies x and y rotations separately and ignores z rotation; viewpointMove
        // runs only when some velocity is nonzero, since it also runs collision tests.
        viewpointRotN(1.f,
                      0.f,
                      0.f,
                      -rotVelocityX / 50.f);
        viewpointRotN(0.f,
                      1.f,
                      0.f,
                      -rotVelocityY / 50.f);

        if(moveVelocityX != 0 ||
           moveVelocityY != 0 ||
           moveVelocityZ != 0)
        {
          viewpointMove(-moveVelocityX / 5, -moveVelocityY / 5, -moveVelocityZ / 5);
        }
      }
    }
  }

  private void updateBackground()
  {
    // Node 5 holds the background settings and its node 27 the sky cube, whose node1.node1 int
    // array 0 holds its fixed-point coordinates.
    X3DNode backgroundNode = getNode(5);
    X3DNode skyCube = backgroundNode.getNode(27);

    // The sky cube is handled only when it has coordinates.
    if(skyCube.getNode(1).getNode(1).getIntArray(0).length > 0)
    {
      if(childrenChanged || shapeChanged)
      {
        // Structure or shape changes this frame mark background field 27.
        getNode(5).getField(27).set();
      }

      if(backgroundNode.getBoolean(18) == true)
      {
        int coords[] = skyCube.getNode(1).getNode(1).getIntArray(0);
        // Boolean 18 on: selected coordinate entries become ±s, where s is half of float field 26
        // in 0x8000 fixed point. Example: 2.0 gives s = 32768.
        int s = (int)(32768.0F * backgroundNode.getFloat(26) / 2.0F);
        coords[18] = s;
        coords[6] = s;
        coords[9] = coords[21] = -s;
        coords[11] = s;
        coords[8] = s;
        coords[20] = coords[23] = -s;
        // Vertical offset of the cube comes from float field 25, negated.
        skyCube.localMatrix[7] = -backgroundNode.getFloat(25);
        // Texture side is 2 to the power of int field 20 plus 5. Example: field 20 = 3 gives a 256
        // × 256 image.
        int size = backgroundNode.getInt(20) + 5;
        X3DField field = skyCube.getNode(0).getNode(1).
                         getNode(5).
                         getField(0);

        // A new texture is built when the image isn't loaded or its level-0 mip width differs from
        // size, and field 27 is marked.
        if(field.getImage().isLoaded() == false ||
           field.getImage().getMipWidth(0) !=
           size)
        {
          field.set(new Texture3D(null, new WfImage(1 << size, 1 << size, null, 0)));
          backgroundNode.getField(27).set();
        }

        // Boolean 5 of the cube is switched on, and field 27 marked, when it was off or the
        // texture field is dirty.
        if(skyCube.getBoolean(5) == false ||
           field.dirty)
        {
          skyCube.getField(5).set(true);
          backgroundNode.getField(27).set();
        }
      }
      else
      {
        if(skyCube.getBoolean(5) == true)
        {
          skyCube.getField(5).set(false);
        }
      }
    }
  }

  /**
   * needsUpdate is cleared first, so only notifyChanged calls from here on request another render.
   */
  public void endOfFrame()
  {
    needsUpdate = false;
    // Picking runs after the frame's propagation and can set sensor fields, which are propagated
    // next.
    updateSensorPicking(this);

    // Clearing changedFields lets fields changed earlier in the frame propagate again when picking
    // changes them; hasVisibleChange then reports only these late changes.
    changedFields.clear();
    processDirtyFields(this);

    // Clear the dirty flags of all fields accessed in this frame.
    for(Hash.Enum e = accessedFields.keys();
        e.hasMoreElements();)
    {
      ((X3DField)e.nextElement()).dirty = false;
    }
  }

  /**
   * Updates anchor and touch sensor states below the given node.
   * @return whether the node was touched without a sensor handling it
   */
  private boolean updateSensorPicking(X3DNode node)
  {
    // In measure mode the subtree is skipped and reported as touched, so no sensor changes state.
    if(navMode == 16)
    {
      return true;
    }

    // Reaching the touched shape counts as a touch without visiting its subtree.
    if(node.equals(touchedShape))
    {
      return true;
    }

    // touched is set when any child reports a touch; picked records whether a sensor at this level
    // handled it, which stops it from bubbling up.
    boolean touched = false,
            picked = false;
    X3DNode[] children = node.getChildren();

    for(int i = 0; i < children.length; i++)
    {
      if(updateSensorPicking(children[i]) == true)
      {
        touched = true;
      }
    }

    // Type-0 nodes capture a press inside their subtree; on release inside they call set() on
    // field 6. Otherwise boolean field 6 follows the touched state while no other sensor holds the
    // capture.
    if(node.getType() == 0)
    {
      if(activeSensor == null && touched == true &&
         eventState.isMousePressed())
      {
        activeSensor = node;
      }

      // Process sensor node state.
      if(node == activeSensor)
      {
        if(eventState.isMouseReleased())
        {
          activeSensor = null;

          if(touched)
          {
            node.getField(6).set();
          }
        }
        else
        {
          sensorCursor = node.getInt(7);
        }
      }

      // Process sensor down and up events.
      if(activeSensor == null || node == activeSensor)
      {
        if(touched)
        {
          overSensor = true;
          sensorCursor = node.getInt(7);
          picked = true;
        }

        // The XOR writes field 6 only when the touched state differs, so unchanged states cause no
        // events.
        if(touched ^ node.getBoolean(6))
        {
          node.getField(6).set(touched);
        }
      }
    }

    // Type-49 children act as sensors for the touched state of their parent, that is, of their
    // siblings.
    for(int i = 0; i < children.length; i++)
    {
      X3DNode p = children[i];

      if(p.getType() == 49)
      {
        // Enabled sensors (boolean 0): field 4 is the active state during a captured press, field
        // 5 the over state, field 6 the release time when the release happens inside.
        if(p.getBoolean(0) == true)
        {
          // Process sensor node state.
          if(activeSensor == null && touched == true &&
             eventState.isMousePressed())
          {
            activeSensor = p;
            p.getField(4).set(true);
          }

          if(p == activeSensor)
          {
            if(eventState.isMouseReleased())
            {
              p.getField(4).set(false);
              activeSensor = null;

              if(touched)
              {
                p.getField(6).set(currentTime);
              }
            }
            else
            {
              sensorCursor = p.getInt(7);
            }
          }

          if(activeSensor == null || p == activeSensor)
          {
            if(touched)
            {
              overSensor = true;
              sensorCursor = p.getInt(7);

              if(eventState.hasMoved())
              {
                // Update hit point, hit normal and texture coordinates.
                int hp[] = p.getIntArray(2);
                // Hit point, normal and texture coordinates are written into the arrays, and set()
                // is called on fields 2, 1 and 3, only when the pointer moved.
                hp[0] = touchPoint.x;
                hp[1] = touchPoint.y;
                hp[2] = touchPoint.z;
                p.getField(2).set();
                int hn[] = p.getIntArray(1);
                hn[0] = touchPoint.nx;
                hn[1] = touchPoint.ny;
                // nx² + ny² shifted right by 15 is the squared length of the normal's x, y part in
                // 0x8000 fixed point; the z component is looked up in sqrtTable, and becomes 0
                // when that value reaches 1.0.
                int radiusFp = touchPoint.nx * touchPoint.nx + touchPoint.ny * touchPoint.ny;
                radiusFp >>= 15; // factor 32768

                // z component of the unit normal
                if(radiusFp < 0x8000)
                {
                  radiusFp = (Math3D.sqrtTable[0xffff - (radiusFp << 1)] >> 2);
                }
                else
                {
                  radiusFp = 0;
                }

                hn[2] = radiusFp;
                p.getField(1).set();
                int htc[] = p.getIntArray(3);
                htc[0] = touchPoint.tx;
                htc[1] = touchPoint.ty;
                p.getField(3).set();
              }

              picked = true;
            }

            if(touched ^ p.getBoolean(5))
            {
              p.getField(5).set(touched);
            }
          }
        }
        else
        {
          // A disabled sensor clears its active and over states and gives up the capture.
          if(p.getBoolean(4) == true)
          {
            p.getField(4).set(false);
          }

          if(p.getBoolean(5) == true)
          {
            p.getField(5).set(false);
          }

          if(p == activeSensor)
          {
            activeSensor = null;
          }
        }
      }
    }

    // True when the subtree was touched but no sensor here handled it, so a sensor further up can
    // still react.
    return touched && picked == false;
  }

  /**
   * Finds the highest floor face below the given position and stores its
   * height in fpFloor.y if it is higher than the current value.
   */
  public void findFloorPlaneYInScene(X3DNode root, float position[], Point3D_fp fpFloor)
  {
    // Tests type-39 nodes with type-21 geometry, boolean 5 set, int 4 nonzero, and node0.node0
    // float 5 below 1; isPathBlocked uses the same filter.
    if(root.getType() == 39 &&
       root.getNode(1).getType() == 21 &&
       root.getBoolean(5) &&
       root.getNode(0).getNode(0).getFloat(5) < 1 &&
       root.getInt(4) != 0)
    {
      X3DShapeNode shape = (X3DShapeNode)root;

      ArrayWrapper.copyInto(shape.worldMatrix, tempMatrix);
      Math3D.invert(tempMatrix);

      // Ray origin in the shape's coordinate system.
      Math3D.transformPoint(position[0], position[1], position[2], tempMatrix, true);
      // The ray origin is the position in the shape's local frame in 0x8000 fixed point.
      pickOrigin.x = (int)(0x8000 * tempMatrix[12]);
      pickOrigin.y = (int)(0x8000 * tempMatrix[13]);
      pickOrigin.z = (int)(0x8000 * tempMatrix[14]);
      // Ray direction: straight down, normalized.
      tempMatrix[3] -= tempMatrix[12];
      tempMatrix[7] -= tempMatrix[13];
      tempMatrix[11] -= tempMatrix[14];
      Math3D.transformPoint(position[0], position[1] - 1.f, position[2], tempMatrix, true);
      // The direction is scaled to length 32768.
      float scale = 32768.f *
             Math3D.inverseLength(tempMatrix[12], tempMatrix[13], tempMatrix[14]);
      pickOrigin.nx = (int)(scale * tempMatrix[12]);
      pickOrigin.ny = (int)(scale * tempMatrix[13]);
      pickOrigin.nz = (int)(scale * tempMatrix[14]);

      for(int i = 0; i < shape.polygons.length; i++)
      {
        Polygon3D p = shape.polygons[i];

        // Faces with a zero normal are skipped.
        if(p.normalX == 0 &&
           p.normalY == 0 && p.normalZ == 0)
        {
          continue;
        }

        int a = 3 * shape.getVertexSlot(p.vertex0),
            b = 3 * shape.getVertexSlot(p.vertex1),
            c = 3 * shape.getVertexSlot(p.vertex2);
        facePlane.x = shape.fpCoordinates[a];
        facePlane.y = shape.fpCoordinates[a + 1];
        facePlane.z = shape.fpCoordinates[a + 2];

        facePlane.nx = p.normalX;
        facePlane.ny = p.normalY;
        facePlane.nz = p.normalZ;

        // Faces for which intersectPlane returns a negative value are skipped.
        if(Vector3D_fp.intersectPlane(pickOrigin,
                                      facePlane,
                                      hitNormal) < 0)
        {
          continue;
        }

        // intersectTriangle takes the plane hit from x, y, z and the face normal from nx, ny, nz.
        hitNormal.nx = p.normalX;
        hitNormal.ny = p.normalY;
        hitNormal.nz = p.normalZ;

        // Process face.
        if(Point3D_fp.intersectTriangle(hitNormal, shape.
                                   fpCoordinates, a, b, c, hitPoint))
        {
          // If we're higher than the last face's height and inside of it, update the height.
          Math3D.transformPoint(hitNormal.x * 3.0517578e-05F,
                                hitNormal.y * 3.0517578e-05F,
                                hitNormal.z * 3.0517578e-05F,
                                shape.worldMatrix, true);

          // The hit point is taken back to world space, and its world y is kept in fixed point
          // when it is higher than any earlier hit.
          if(shape.worldMatrix[13] >
             fpFloor.y * 3.0517578e-05F)
          {
            fpFloor.y = (int)(shape.worldMatrix[13] * 0x8000);
          }
        }
      }
    }

    // Handle children.
    X3DNode[] children = root.getChildren();

    for(int i = 0; i < children.length; i++)
    {
      findFloorPlaneYInScene(children[i], position, fpFloor);
    }
  }

  /**
   * Determines whether the avatar moving from start to end collides with a
   * solid face in the scene.
   */
  private boolean isPathBlocked(X3DNode parent,
                                float start[],
                                float end[])
  {
    boolean blockPath = false;

    // Only shapes that pass the floor-search filter can block movement.
    if(parent.getType() == 39 &&
       parent.getNode(1).getType() == 21 &&
       parent.getBoolean(5) &&
       parent.getNode(0).getNode(0).getFloat(5) < 1 &&
       parent.getInt(4) != 0)
    {
      X3DShapeNode shape = (X3DShapeNode)parent;
      // Float array 0 of node 2 gives radius = min(av[0], (av[1]-av[2])/2). Example: 0.25, 1.6,
      // 0.75 gives 0.25.
      float av[] = getNode(2).getFloatArray(0);
      ArrayWrapper.copyInto(shape.worldMatrix, tempMatrix);
      Math3D.invert(tempMatrix);
      Vertex3D_fp from = new Vertex3D_fp();
      // Start and end are converted to the shape frame three times: at eye level (from/to),
      // lowered by radius (floorFrom/floorTo) and lowered by av[1]-av[2] (floorDown/floorToDown).
      Math3D.transformPoint(start[0], start[1], start[2], tempMatrix, true);
      from.x = (int)(0x8000 * tempMatrix[12]);
      from.y = (int)(0x8000 * tempMatrix[13]);
      from.z = (int)(0x8000 * tempMatrix[14]);
      Vertex3D_fp floorFrom = new Vertex3D_fp();
      float radius = Math.min(av[0],
                                     ((av[1] - av[2]) / 2.f));
      radius = Math.min(av[0], ((av[1] - av[2]) / 2.f));
      Math3D.transformPoint(start[0], start[1] - radius, start[2], tempMatrix, true);
      floorFrom.x = (int)(0x8000 * tempMatrix[12]);
      floorFrom.y = (int)(0x8000 * tempMatrix[13]);
      floorFrom.z = (int)(0x8000 * tempMatrix[14]);
      Vertex3D_fp floorDown = new Vertex3D_fp();
      Math3D.transformPoint(start[0], start[1] - (av[1] - av[2]), start[2], tempMatrix, true);
      floorDown.x = (int)(0x8000 * tempMatrix[12]);
      floorDown.y = (int)(0x8000 * tempMatrix[13]);
      floorDown.z = (int)(0x8000 * tempMatrix[14]);
      Vertex3D_fp to = new Vertex3D_fp();
      Math3D.transformPoint(end[0], end[1], end[2], tempMatrix, true);
      to.x = (int)(0x8000 * tempMatrix[12]);
      to.y = (int)(0x8000 * tempMatrix[13]);
      to.z = (int)(0x8000 * tempMatrix[14]);
      Vertex3D_fp floorTo = new Vertex3D_fp();
      radius = Math.min(av[0], ((av[1] - av[2]) / 2.f));
      Math3D.transformPoint(end[0], end[1] - radius, end[2], tempMatrix, true);
      floorTo.x = (int)(0x8000 * tempMatrix[12]);
      floorTo.y = (int)(0x8000 * tempMatrix[13]);
      floorTo.z = (int)(0x8000 * tempMatrix[14]);
      Vertex3D_fp floorToDown = new Vertex3D_fp();
      Math3D.transformPoint(end[0], end[1] - (av[1] - av[2]), end[2], tempMatrix, true);
      floorToDown.x = (int)(0x8000 * tempMatrix[12]);
      floorToDown.y = (int)(0x8000 * tempMatrix[13]);
      floorToDown.z = (int)(0x8000 * tempMatrix[14]);
      // radius now becomes the squared fixed-point distance between to and floorTo in the shape
      // frame, the threshold for every distance test in collidesWithTriangle.
      radius = Point3D_fp.distanceSquared(to, floorTo);

      for(int i = 0; i < shape.polygons.length; i++)
      {
        Polygon3D p = shape.polygons[i];

        if(p.normalX == 0 &&
           p.normalY == 0 && p.normalZ == 0)
        {
          continue;
        }

        if(collidesWithTriangle(floorFrom, floorTo, from, to, floorDown,
                                floorToDown, p, shape, radius))
        {
          // The first blocking face ends the search.
          return true;
        }
      }
    }

    // Process child parts of the scene.
    X3DNode[] children = parent.getChildren();

    for(int i = 0; i < children.length; i++)
    {
      // Children are searched until one reports a block.
      blockPath = blockPath ||
                  isPathBlocked(children[i], start, end);

      if(blockPath)
      {
        return blockPath;
      }
    }

    return blockPath;
  }

  /**
   * Combines several contact tests against one face; every test runs and any hit makes the result
   * true.
   */
  private boolean collidesWithTriangle(Vector3D_fp floorFrom,
                                       Vector3D_fp floorTo,
                                       Vector3D_fp from,
                                       Vector3D_fp to,
                                       Vector3D_fp floorDown,
                                       Vector3D_fp floorToDown,
                                       Polygon3D polygon,
                                       X3DShapeNode shape,
                                       float radius)
  {
    boolean blocks = false;

    // Get normal vector.
    floorTo.nx = polygon.normalX;
    // With the face normal as its direction, floorTo is projected onto the face plane into
    // hitNormal.
    floorTo.ny = polygon.normalY;
    floorTo.nz = polygon.normalZ;
    int a = 3 * shape.getVertexSlot(polygon.vertex0),
        b = 3 * shape.getVertexSlot(polygon.vertex1),
        c = 3 * shape.getVertexSlot(polygon.vertex2);
    facePlane.x = shape.fpCoordinates[a];
    facePlane.y = shape.fpCoordinates[a + 1];
    facePlane.z = shape.fpCoordinates[a + 2];
    facePlane.nx = polygon.normalX;
    facePlane.ny = polygon.normalY;
    facePlane.nz = polygon.normalZ;
    Vector3D_fp.intersectPlane(floorTo, facePlane, hitNormal);
    hitNormal.nx = polygon.normalX;
    hitNormal.ny = polygon.normalY;
    hitNormal.nz = polygon.normalZ;

    // Is the face closer than the radius?
    if(Point3D_fp.intersectTriangle(hitNormal, shape.fpCoordinates, a, b, c, hitPoint) &&
       Point3D_fp.distanceSquared(hitNormal, floorTo) <
       radius)
    {
      // The projection lies inside the triangle and closer to floorTo than the threshold.
      blocks = true;
    }

    triStartPoint.x = facePlane.x;
    triStartPoint.y = facePlane.y;
    triStartPoint.z = facePlane.z;
    triMidPoint.x = shape.fpCoordinates[b];
    triMidPoint.y = shape.fpCoordinates[b + 1];
    triMidPoint.z = shape.fpCoordinates[b + 2];
    triEndPoint.x = shape.fpCoordinates[c];
    triEndPoint.y = shape.fpCoordinates[c + 1];
    triEndPoint.z = shape.fpCoordinates[c + 2];

    // Are the triangle's edges closer than the radius?
    int pathCollisionIndex = Vector3D_fp.intersectRay(triStartPoint, triMidPoint, floorTo, hitNormal);

    // A ray result from 0 up to but not including 0x8000 is treated as a point on the edge
    // segment; that point has to lie within the threshold of floorTo.
    if(pathCollisionIndex >= 0 &&
       pathCollisionIndex < 0x8000 &&
       Point3D_fp.distanceSquared(hitNormal, floorTo) < radius)
    {
      blocks = true;
    }

    pathCollisionIndex = Vector3D_fp.intersectRay(triMidPoint, triEndPoint, floorTo, hitNormal);

    if(pathCollisionIndex >= 0 &&
       pathCollisionIndex < 0x8000 &&
       Point3D_fp.distanceSquared(hitNormal, floorTo) < radius)
    {
      blocks = true;
    }

    pathCollisionIndex = Vector3D_fp.intersectRay(triEndPoint, triStartPoint, floorTo, hitNormal);

    if(pathCollisionIndex >= 0 &&
       pathCollisionIndex < 0x8000 &&
       Point3D_fp.distanceSquared(hitNormal, floorTo) < radius)
    {
      blocks = true;
    }

    // A vertex within the threshold of floorTo also blocks.
    if(Point3D_fp.distanceSquared(triStartPoint, floorTo) < radius ||
        Point3D_fp.distanceSquared(triMidPoint, floorTo) < radius ||
        Point3D_fp.distanceSquared(triEndPoint, floorTo) < radius)
    {
      blocks = true;
    }

    // Do the movement segments cross the triangle?
    pathCollisionIndex = Vector3D_fp.intersectRay(floorFrom, floorTo, facePlane, hitNormal);

    // The lowered path, the eye-level path and the deepest path each block when they cross the
    // face plane within their segment and inside the triangle.
    if(pathCollisionIndex >= 0 &&
       pathCollisionIndex < 0x8000 &&
       Point3D_fp.intersectTriangle(hitNormal, shape.
                               fpCoordinates, a, b, c, hitPoint))
    {
      blocks = true;
    }

    pathCollisionIndex = Vector3D_fp.intersectRay(from, to, facePlane, hitNormal);

    if(pathCollisionIndex >= 0 &&
       pathCollisionIndex < 0x8000 &&
       Point3D_fp.intersectTriangle(hitNormal, shape.
                               fpCoordinates, a, b, c, hitPoint))
    {
      blocks = true;
    }

    pathCollisionIndex = Vector3D_fp.intersectRay(floorDown, floorToDown, facePlane, hitNormal);

    if(pathCollisionIndex >= 0 &&
       pathCollisionIndex < 0x8000 &&
       Point3D_fp.intersectTriangle(hitNormal, shape.
                               fpCoordinates, a, b, c, hitPoint))
    {
      blocks = true;
    }

    return blocks;
  }

  /**
   * Any change notification schedules a render; endOfFrame clears the flag.
   */
  protected void notifyChanged(Object event)
  {
    super.notifyChanged(event);
    needsUpdate = true;
  }

  /**
   * Depth-first over children, parents before descendants: type-39 nodes and interpolators.
   */
  public ArrayWrapper.Obj createStreamNodeList()
  {
    ArrayWrapper.Obj l = new ArrayWrapper.Obj(1);
    collectStreamNodes(this, l);
    return l;
  }

  private static void collectStreamNodes(X3DNode n, ArrayWrapper.Obj nodes)
  {
    if(n.getType() == 39 ||
       X3DNode.isInterpolator(n.getType()))
    {
      nodes.add(n);
    }

    X3DNode[] children = n.getChildren();

    for(int i = 0; i < children.length; i++)
    {
      collectStreamNodes(children[i], nodes);
    }
  }

  /**
   * Follows node fields, not the children list, and adds nodes in visit order.
   */
  public ArrayWrapper.Obj createNodeList()
  {
    ArrayWrapper.Obj l = new ArrayWrapper.Obj(1);
    collectNodes(this, l);
    return l;
  }

  /**
   * Collects nodes recursively referenced by fields of the given node.
   * @param n X3DNode
   * @param l List
   */
  private static final void collectNodes(X3DNode n, ArrayWrapper.Obj l)
  {
    // Null entries in node arrays are skipped.
    if(n == null)
    {
      return;
    }

    // The list is not checked for duplicates, so a node reached through several fields is added
    // once per path.
    l.add(n);

    for(int i = 0; i < n.getFieldsCount(); i++)
    {
      if(n.getType() == 54 &&
         i == 3)
      {
        continue;
      }

      X3DField f = n.getField(i);

      if(f.getType() == 3 ||
         f.getType() == 14)
      {
        for(int z = 0; z < n.getNodeArray(i).length; z++)
        {
          collectNodes(n.getNodeArray(i)[z], l);
        }
      }
    }
  }

  /**
   * Reports the pointer as over a sensor when hovering or while a sensor holds the capture, except
   * in measure mode.
   */
  public boolean isOverSensor()
  {
    return navMode != 16 &&
           (overSensor || activeSensor != null);
  }

  public boolean needsRendering()
  {
    // True when a change was notified, the view is moving, streaming is on or a transition is
    // running.
    return needsUpdate | navigating | isStreaming | viewpointAnimating;
  }

  /**
   * Scans changedFields; any change except field 5 of a type-49 node counts as visible. After
   * endOfFrame it holds only changes propagated there.
   */
  public boolean hasVisibleChange()
  {
    for(Hash.Enum e = changedFields.keys();
        e.hasMoreElements();)
    {
      X3DField f = (X3DField)e.nextElement();

      // A touch sensor's over state alone needs no redraw.
      if(f.getParent().getType() != 49 ||
         f.getIndexInNode() != 5)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Creates a USE instance of the scene node.
   * @return X3DNode
   */
  public X3DNode createUSEInstance()
  {
    // Fields come from each field's createUSEInstance; only the font hints are copied, and the
    // other per-scene state starts fresh.
    X3DField[] f = new X3DField[getFieldsCount()];

    for(int i = 0; i < getFieldsCount(); i++)
    {
      f[i] = getField(i).createUSEInstance();
    }

    X3DScene n = new X3DScene(getName(), f);
    n.fontSizeHint = fontSizeHint;
    n.fontScaleHint = fontScaleHint;
    return n;
  }

  /**
   * Clones the scene node.
   * @return Object
   */
  public Object clone()
  {
    // Same as createUSEInstance, but with cloned fields.
    X3DField[] f = new X3DField[getFieldsCount()];

    for(int i = 0; i < getFieldsCount(); i++)
    {
      f[i] = (X3DField)getField(i).clone();
    }

    X3DScene n = new X3DScene(getName(), f);
    n.fontSizeHint = fontSizeHint;
    n.fontScaleHint = fontScaleHint;
    return n;
  }

  /**
   * Returns the viewpointMatrix value for the scene's current view point.
   * @return float[]
   */
  public float[] getViewpointMatrix()
  {
    // Returns the internal array, which updateViewpointMatrix rewrites.
    return viewpointMatrix;
  }

  /**
   * Returns the viewpointInvMatrix value for the scene's current view point.
   * @return float[]
   */
  public float[] getViewpointInvMatrix()
  {
    return viewpointInvMatrix;
  }

  /**
   * Stores the given array itself as viewpointMatrix, then rebuilds the inverse from it.
   */
  public void setViewpointMatrix(float[] matrix)
  {
    viewpointMatrix = matrix;
    ArrayWrapper.copyInto(viewpointMatrix, viewpointInvMatrix);
    Math3D.invert(viewpointInvMatrix);
  }

  /**
   * Re-computes viewpointMatrix
   */
  private void updateViewpointMatrix()
  {
    // Update during viewpoint bind animation
    if(viewpointAnimating == true)
    {
      // During a transition the view is the viewpoint's world matrix that animateViewpoint
      // interpolates; animateViewpoint may end the transition, so the next block can run in the
      // same call.
      animateViewpoint();
      ArrayWrapper.copyArray(viewpointNode.worldMatrix, 0, viewpointMatrix, 0, 12);
    }

    // Compute new matrices.
    if(viewpointAnimating == false)
    {
      // Field 3 is the center and field 2 an axis-angle orientation applied with its angle
      // negated.
      float center[] = viewpointNode.getFloatArray(3);
      float orientation[] = viewpointNode.getFloatArray(2);

      if(getNode(2).getString(3).equals(decode("")))
      {
        // z-distance blend: dz is the viewpoint's float 13, or twice the center's distance from
        // the origin when it is 0xffff or more. Example: progress 0.25, field 12 = 2, dz 10 gives
        // 0.5 + 7.5 = 8.
        if(transitionProgress >= 0)
        {
          Math3D.setIdentity(tempMatrix);
          Math3D.translate(tempMatrix, -center[0], -center[1], -center[2]);
          Math3D.rotate(tempMatrix, 0, 0, 0,
                        orientation[0],
                        orientation[1],
                        orientation[2],
                        -orientation[3]);
          Math3D.multiply(viewpointNode.
                          localMatrix, tempMatrix,
                          tempMatrix);
          float dz = viewpointNode.
                     getFloat(13);

          if(dz >= 0xffff)
          {
            dz = 2.0f * Math3D.length(
                          center[0],
                          center[1],
                          center[2]);
          }

          viewpointNode.localMatrix[11] = viewpointNode.localMatrix[11] - tempMatrix[11] -
                                          (viewpointNode.getFloat(12) * transitionProgress +
                                           (1 - transitionProgress) * dz);
        }

        // Starts from the inverse parent matrix times the scene matrix, so the view is taken
        // relative to the viewpoint's parent.
        ArrayWrapper.copyInto(viewpointNode.getParentMatrix(), tempMatrix);
        Math3D.invert(tempMatrix);
        Math3D.multiply(tempMatrix, localMatrix, tempMatrix);
        // Yaw turns about the y axis through the transformed float-17 position, before the center
        // shift and orientation; pitch turns about the x axis through that position, after them.
        float x = viewpointNode.getFloatArray(17)[0],
              y = viewpointNode.getFloatArray(17)[1],
              z = viewpointNode.getFloatArray(17)[2];
        Math3D.transformPoint(x, y, z, tempMatrix, true);
        Math3D.rotate(tempMatrix, tempMatrix[12], tempMatrix[13], tempMatrix[14], 0, 1, 0, yawOffset);
        Math3D.translate(tempMatrix, -center[0], -center[1], -center[2]);
        Math3D.rotate(tempMatrix, 0, 0, 0,
                      orientation[0],
                      orientation[1],
                      orientation[2],
                      -orientation[3]);
        Math3D.multiply(viewpointNode.localMatrix, tempMatrix,
                        tempMatrix);
        Math3D.transformPoint(x, y, z, tempMatrix, true);
        Math3D.rotate(tempMatrix, tempMatrix[12], tempMatrix[13], tempMatrix[14], 1, 0, 0, pitchOffset);
      }
      else
      {
        // Second style: yaw and pitch are taken from the orientation with atan2 and applied about
        // the origin together with the offsets, so the view is rebuilt from its angles.
        Math3D.setIdentity(tempMatrix);
        // Yaw and pitch of the viewpoint's orientation.
        Math3D.rotate(tempMatrix, 0, 0, 0,
                      orientation[0],
                      orientation[1],
                      orientation[2],
                      -orientation[3]);
        float yaw = (float)Math.atan2(tempMatrix[2], tempMatrix[0]),
              pitch = (float)Math.atan2(tempMatrix[9], tempMatrix[5]);
        ArrayWrapper.copyInto(viewpointNode.getParentMatrix(), tempMatrix);
        Math3D.invert(tempMatrix);
        Math3D.multiply(tempMatrix, localMatrix, tempMatrix);
        Math3D.translate(tempMatrix, -center[0], -center[1], -center[2]);
        Math3D.multiply(viewpointNode.localMatrix, tempMatrix,
                        tempMatrix);
        Math3D.rotate(tempMatrix, 0, 0, 0, 0, 1, 0,
                      (yawOffset + yaw));

        Math3D.rotate(tempMatrix, 0, 0, 0, 1, 0, 0, (pitchOffset + pitch));
      }

      ArrayWrapper.copyInto(tempMatrix, viewpointMatrix);
    }

    // The inverse is rebuilt in both cases; getViewpointWorldPosition reads it.
    ArrayWrapper.copyInto(viewpointMatrix, viewpointInvMatrix);
    Math3D.invert(viewpointInvMatrix);
  }

  /**
  Computes the viewpoint transition step for the current time.
  */
  private void animateViewpoint()
  {
    // First frame of a new transition: start at the old view.
    if(currentTime == transitionStart)
    {
      // The first transition frame shows the old view and field-0 value, with a = 0, and returns.
      ArrayWrapper.copyArray(startMatrix, 0, viewpointNode.
                             worldMatrix, 0, 12);
      viewpointNode.getField(0).set(
          startValue);
      return;
    }

    // The world matrix starts at the end rotation and is rotated back toward the start by the part
    // still to go.
    ArrayWrapper.copyArray(endMatrix, 0, viewpointNode.
                           worldMatrix, 0, 12);
    float t = (float)(currentTime - transitionStart);
    // t is elapsed time times 100 times float field 16. a grows with t over the distance between
    // the two positions; amax grows with t over the larger distance from the origin.
    t *= 100.0f * viewpointNode.getFloat(16);
    float sx, sy, sz, ex, ey, ez;
    ex = endMatrix[3];
    ey = endMatrix[7];
    ez = endMatrix[11];
    sx = startMatrix[3];
    sy = startMatrix[7];
    sz = startMatrix[11];
    double amax = t / Math.max(
        Math3D.length(ex, ey, ez),
        Math3D.length(sx, sy, sz));
    float a = t / Math3D.length(ex - sx, ey - sy,
                                ez - sz);
    // Orientation transition 1: up vector
    Math3D.transformPoint(0, 1, 0, endMatrix, false);
    // Up vectors of both matrices are compared by dot product (di); the z-axis images are then
    // compared (dj).
    Math3D.transformPoint(0, 1, 0, startMatrix, false);
    sx = startMatrix[12];
    sy = startMatrix[13];
    sz = startMatrix[14];
    ex = endMatrix[12];
    ey = endMatrix[13];
    ez = endMatrix[14];
    float di = sx * ex + sy * ey + sz * ez,
          dj = 1;
    // Orientation transition 2: lookat vector
    Math3D.transformPoint(0, 0, 1, endMatrix, false);
    Math3D.transformPoint(0, 0, 1, startMatrix, false);
    dj = endMatrix[12] * startMatrix[12];
    dj += endMatrix[13] * startMatrix[13];
    dj += endMatrix[14] * startMatrix[14];
    double aij;

    // Use max rotation angle.
    if(di < dj)
    {
      // The pair with the larger angle (smaller cosine) caps a at amax divided by that angle.
      aij = amax / Math.abs(Math.acos(di));
      ex = endMatrix[12];
      ey = endMatrix[13];
      ez = endMatrix[14];
      sx = startMatrix[12];
      sy = startMatrix[13];
      sz = startMatrix[14];
      di = dj;
    }
    else
    {
      aij = amax / Math.abs(Math.acos(dj));
    }

    if(a > aij)
    {
      a = (float)aij;
    }

    // a is clamped to 1, which ends the transition below.
    if(a > 1)
    {
      a = 1;
    }

    // Interpolate the view direction.
    if(di < 1)
    {
      // Rotates by the remaining share (1-a) of the angle about the cross product of the chosen
      // vectors; parallel vectors give a zero axis and no rotation.
      float phi = (float)Math.acos(di);
      phi *= (1 - a);

      if(phi != 0)
      {
        // Rotation axis from the cross product.
        float axisX = ey * sz - ez * sy;
        float axisY = ez * sx - ex * sz;
        float axisZ = ex * sy - ey * sx;
        float norm = Math3D.length(axisX, axisY, axisZ);

        if(norm != 0)
        {
          axisX /= norm;
          axisY /= norm;
          axisZ /= norm;
          Math3D.rotate(viewpointNode.worldMatrix, 0, 0, 0, axisX,
                        axisY, axisZ, phi);
        }
      }
    }

    // Interpolate the side vector.
    Math3D.transformPoint(1, 0, 0, viewpointNode.worldMatrix, false);
    // A second correction lines up the x axis of the interpolated matrix with that of the start
    // matrix, by the same remaining share.
    Math3D.transformPoint(1, 0, 0, startMatrix, false);
    sx = viewpointNode.worldMatrix[12];
    sy = viewpointNode.worldMatrix[13];
    sz = viewpointNode.worldMatrix[14];
    ex = startMatrix[12];
    ey = startMatrix[13];
    ez = startMatrix[14];
    dj = sx * ex + sy * ey + sz * ez;

    if(dj < 1)
    {
      float phi = (float)Math.acos(dj);
      phi *= (1 - a);

      if(phi != 0)
      {
        // Rotation axis from the cross product.
        float axisX = sy * ez - sz * ey;
        float axisY = sz * ex - sx * ez;
        float axisZ = sx * ey - sy * ex;
        float norm = Math3D.length(axisX, axisY, axisZ);

        if(norm != 0)
        {
          axisX /= norm;
          axisY /= norm;
          axisZ /= norm;
          Math3D.rotate(viewpointNode.worldMatrix, 0, 0, 0, axisX,
                        axisY, axisZ, phi);
        }
      }
    }

    if(getNode(2).getString(3).equals(decode("")))
    {
      // In this style all three matrices are inverted around the position blend, so it blends
      // inverse positions; the second inversion restores them.
      Math3D.invert(viewpointNode.worldMatrix);
      Math3D.invert(startMatrix);
      Math3D.invert(endMatrix);
    }

    // Interpolate position.
    viewpointNode.worldMatrix[3] = (startMatrix[3] + a * (endMatrix[3] - startMatrix[3]));
    // Linear blend of the translation entries. Example: a 0.5, start 0, end 4 gives 2.
    viewpointNode.worldMatrix[7] = (startMatrix[7] + a * (endMatrix[7] - startMatrix[7]));
    viewpointNode.worldMatrix[11] = (startMatrix[11] + a * (endMatrix[11] - startMatrix[11]));

    if(getNode(2).getString(3).equals(decode("")))
    {
      Math3D.invert(viewpointNode.worldMatrix);
      Math3D.invert(startMatrix);
      Math3D.invert(endMatrix);
    }

    // FOV Transition
    viewpointNode.getField(0).set(
        startValue + (endValue - startValue) * a);

    // Transition finished.
    if(a == 1)
    {
      // At a = 1 the flag and start time are cleared, the local matrix reset and field 6 set false
      // without being propagated.
      viewpointAnimating = false;
      transitionStart = -1;
      Math3D.setIdentity(viewpointNode.localMatrix);
      viewpointNode.getField(6).set(false);
    }
  }

  public void resetViewpointTransformation()
  {
    // Clears the accumulated yaw and pitch and the viewpoint's local matrix.
    yawOffset = 0;
    pitchOffset = 0;

    Math3D.setIdentity(viewpointNode.localMatrix);
  }

  /**
   * Returns the view position in world coordinates
   * @return float[]
   */
  public float[] getViewpointWorldPosition()
  {
    // Translation entries of the inverse view matrix, in a shared array that is rewritten on every
    // call.
    viewpointPosition[0] = viewpointInvMatrix[3];
    viewpointPosition[1] = viewpointInvMatrix[7];
    viewpointPosition[2] = viewpointInvMatrix[11];
    return viewpointPosition;
  }

  public Hash findAllTextureNodes(X3DNode startNode, Hash target)
  {
    // Types 20 and 56 are stored under Texture3D.nodeKey, so nodes with equal keys keep only the
    // last one found.
    if(startNode.getType() == 20 ||
       startNode.getType() == 56)
    {
      target.put(Texture3D.nodeKey(startNode),
                 startNode);
    }

    // A type-54 node also searches its node 5; a type-39 node searches node0.node0.node6 and each
    // entry of node0.node1 array 5.
    if(startNode.getType() == 54)
    {
      findAllTextureNodes(startNode.getNode(5),
                          target);
    }

    if(startNode.getType() == 39)
    {
      findAllTextureNodes(
          startNode.getNode(0).getNode(0).
          getNode(6),
          target);
      X3DNode[] t3dnodes =
                startNode.getNode(0).getNode(1).
                getNodeArray(5);

      for(int i = 0; i < t3dnodes.length; i++)
      {
        findAllTextureNodes(t3dnodes[i], target);
      }
    }

    X3DNode[] children = startNode.getChildren();

    for(int i = 0; i < children.length; i++)
    {
      findAllTextureNodes(children[i], target);
    }

    // Returns the same hash it was given, filled in.
    return target;
  }

  public void addRoute(X3DField fromField, X3DField toField)
  {
    fromField.addRoute(toField);

    // routedFields holds each source field once, however many routes it has.
    if(routedFields.indexOf(fromField) == -1)
    {
      routedFields.add(fromField);
    }
  }

  public void deleteRoute(X3DField fromField, X3DField toField)
  {
    fromField.removeRoute(toField);

    // The source stays listed until its last route is removed.
    if(fromField.getRoutesCount() == 0)
    {
      routedFields.remove(fromField);
    }
  }

  /**
   * Sends a bind event to the given viewpoint node.
   * @param node X3DNode
   */
  public void setViewpoint(X3DNode node)
  {
    // Binding happens in propagateEvent when this field's true value is propagated.
    node.getField(6).set(true);
  }

  public void viewpointMove(float dx, float dy, float dz)
  {
    // Here the center is read as fixed-point ints and scaled by 1/32768.
    int center[] = viewpointNode.getIntArray(3);
    float orientation[] = viewpointNode.getFloatArray(2);

    if(getNode(2).getString(3).equals(decode("")))
    {
      // First style: moves, then clamps the local translation so the center-and-orientation view
      // stays within the bounds of fields 12/13 (z), 18/19 (x) and 20/21 (y). Example: field 12 =
      // 1 and z = -0.5 shift local z by -0.5.
      viewpointNode.move(dx, dy, dz);
      Math3D.setIdentity(tempMatrix);
      Math3D.translate(tempMatrix, -center[0] * 3.0517578e-05F,
                       -center[1] * 3.0517578e-05F,
                       -center[2] * 3.0517578e-05F);
      Math3D.rotate(tempMatrix, 0, 0, 0, orientation[0],
                    orientation[1], orientation[2],
                    -orientation[3]);

      Math3D.multiply(viewpointNode.localMatrix,
                      tempMatrix,
                      tempMatrix);

      // Keep the viewpoint within its limits.
      if(tempMatrix[11] >
         -viewpointNode.getFloat(12))
      {
        viewpointNode.localMatrix[11] += -viewpointNode.
                                         getFloat(12) -
                                         tempMatrix[11];
      }

      if(tempMatrix[11] <
         -viewpointNode.getFloat(13))
      {
        viewpointNode.localMatrix[11] += -viewpointNode.
                                         getFloat(13) -
                                         tempMatrix[11];
      }

      if(tempMatrix[3] >
         -viewpointNode.getFloat(18))
      {
        viewpointNode.localMatrix[3] += -viewpointNode.
                                        getFloat(18) -
                                        tempMatrix[3];
      }

      if(tempMatrix[3] <
         -viewpointNode.getFloat(19))
      {
        viewpointNode.localMatrix[3] += -viewpointNode.
                                        getFloat(19) -
                                        tempMatrix[3];
      }

      if(tempMatrix[7] >
         -viewpointNode.getFloat(20))
      {
        viewpointNode.localMatrix[7] += -viewpointNode.
                                        getFloat(20) -
                                        tempMatrix[7];
      }

      if(tempMatrix[7] <
         -viewpointNode.getFloat(21))
      {
        viewpointNode.localMatrix[7] += -viewpointNode.
                                        getFloat(21) -
                                        tempMatrix[7];
      }

      // Set new view point matrix.
      updateViewpointMatrix();
    }
    else
    {
      // Second style: the start is copied because the position array is shared; the step is turned
      // by the heading (yaw plus offset) about y only, so it stays relative to where the viewer
      // faces.
      float start[] = (float[])ArrayWrapper.copyInto(
          getViewpointWorldPosition(), new float[3]);
      Math3D.setIdentity(tempMatrix);
      Math3D.rotate(tempMatrix, 0, 0, 0, orientation[0],
                    orientation[1], orientation[2],
                    -orientation[3]);
      float yaw = (float)Math.atan2(tempMatrix[2], tempMatrix[0]);
      Math3D.setIdentity(tempMatrix);
      Math3D.translate(tempMatrix, dx, dy, dz);
      Math3D.rotate(tempMatrix, 0, 0, 0, 0, 1, 0, -(yawOffset + yaw));
      float xstep = tempMatrix[3],
            ystep = tempMatrix[7],
            zstep = tempMatrix[11];
      viewpointNode.move(xstep, ystep, zstep);
      updateViewpointMatrix();
      // end is the shared position array, read before any further matrix update.
      float end[] = getViewpointWorldPosition();

      // Check if the path from previous to current position is free from collisions.
      if(isPathBlocked(this, start, end))
      {
        // Collisions detected: reset motion step.
        viewpointNode.move(-xstep, -ystep, -zstep);
        // A blocked path undoes the whole step and skips floor following.
        updateViewpointMatrix();
        return;
      }

      // The viewpoint is then placed on the floor found below the new position, avatar height
      // above it; the height is taken from the start's y.
      floorPoint.y = Integer.MIN_VALUE;
      findFloorPlaneYInScene(this, end, floorPoint);

      if(floorPoint.y > Integer.MIN_VALUE)
      {
        float height = start[1] -
                       (floorPoint.y * 3.0517578e-05F);
        height -= getNode(2).getFloatArray(0)[1];

        viewpointNode.move(0, height, 0);
        updateViewpointMatrix();

        end = getViewpointWorldPosition();

        if(isPathBlocked(this, start, end))
        {
          // Collisions detected: reset motion step.
          viewpointNode.move(-xstep, -ystep - height, -zstep);
          // If the path to the floor-adjusted position is blocked, both the step and the height
          // change are undone.
          updateViewpointMatrix();
        }
      }

    }
  }

  public void viewpointRotN(float nx, float ny, float nz, float theta)
  {
    // A zero angle returns before notifyChanged, so no redraw is requested.
    if(theta == 0)
    {
      return;
    }

    // The angle is scaled by scene float 14.
    theta *= getFloat(14);
    float centerOfRotation[] = viewpointNode.getFloatArray(3);
    float orientation[] = viewpointNode.getFloatArray(2);
    float position[] = viewpointNode.getFloatArray(17);

    // When boolean 7 is set, the rotation goes into yaw and pitch offsets that are clamped to
    // limits: fields 8/9 for yaw, 10/11 for pitch. A limit of ±π or beyond is not applied.
    // Example: field 9 = 0.5 and offset 0.7 give 0.5.
    if(viewpointNode.getBoolean(7) == true)
    {
      // Update pitch and yaw values which are applied with the view matrix computation.
      yawOffset += (ny) * theta;
      pitchOffset += (nx) * theta;
      float yaw = 0,
            pitch = 0;

      if(getNode(2).getString(3).equals(decode("")))
      {
        Math3D.setIdentity(tempMatrix);
        Math3D.rotate(tempMatrix, 0, 0, 0, orientation[0],
                      orientation[1],
                      orientation[2],
                      -orientation[3]);
        pitch = (float)Math.atan2(tempMatrix[9], tempMatrix[5]);
      }

      if(viewpointNode.getFloat(9) <
         Math.PI)
      {
        yawOffset = Math.min(yawOffset, viewpointNode.
                                    getFloat(9) -
                                    yaw);
      }

      if(viewpointNode.getFloat(8) >
         -Math.PI)
      {
        yawOffset = Math.max(yawOffset, viewpointNode.
                                    getFloat(8) -
                                    yaw);
      }

      if(viewpointNode.getFloat(11) <
         Math.PI)
      {
        pitchOffset =
        Math.min(
            pitchOffset,
            viewpointNode.getFloat(11) -
            pitch);
      }

      if(viewpointNode.getFloat(10) >
         -Math.PI)
      {
        pitchOffset =
        Math.max(
            pitchOffset,
            viewpointNode.getFloat(10) -
            pitch);
      }
    }
    else
    {
      // Otherwise the node rotates about its float-17 position, taken through the parent, center
      // and orientation transforms.
      ArrayWrapper.copyArray(viewpointNode.getParentMatrix(), 0, tempMatrix, 0, 12);
      Math3D.invert(tempMatrix);
      Math3D.multiply(tempMatrix, localMatrix, tempMatrix);
      Math3D.translate(tempMatrix, -centerOfRotation[0],
                       -centerOfRotation[1],
                       -centerOfRotation[2]);
      Math3D.rotate(tempMatrix, 0, 0, 0,
                    orientation[0],
                    orientation[1],
                    orientation[2],
                    -orientation[3]);
      Math3D.multiply(viewpointNode.localMatrix, tempMatrix,
                      tempMatrix);
      Math3D.transformPoint(position[0], position[1],
                            position[2], tempMatrix, true);
      viewpointNode.rotN(tempMatrix[12], tempMatrix[13],
                         tempMatrix[14], nx, ny, nz, theta);
    }

    // Requests a render; a zero angle returned above.
    notifyChanged(this);
  }

  /**
   * Returns a copy of the current viewpoint node set to the current view.
   * @return X3DNode
   *   X3D node
   */
  public X3DNode getCurrentView()
  {
    // Builds a clone of the bound viewpoint that stores the current view: the orientation from the
    // matrix with its angle negated, and the position from the negated translation taken through
    // the inverse's 3×3 part.
    ArrayWrapper.copyInto(getViewpointMatrix(), tempMatrix);
    // Get camera rotation.
    float or[] = Math3D.getRotation(tempMatrix, new float[4]);
    or[3] = -or[3];
    float x, y, z;
    x = -tempMatrix[3];
    y = -tempMatrix[7];
    z = -tempMatrix[11];
    Math3D.invert(tempMatrix);
    float ex = x * tempMatrix[0] + y * tempMatrix[1] + z * tempMatrix[2],
          ey = x * tempMatrix[4] + y * tempMatrix[5] + z * tempMatrix[6],
          ez = x * tempMatrix[8] + y * tempMatrix[9] + z * tempMatrix[10];
    // The position is converted to 0x8000 fixed point for int field 3.
    int p[] =
    {
      (int)(0x8000 * ex), (int)(0x8000 * ey), (int)(0x8000 * ez)
    };
    X3DNode vp =
    (X3DNode)viewpointNode.
    clone();
    vp.getField(3).set(p);
    vp.getField(2).set(or);
    // Field 6 is set false on the clone, so it is not bound when returned.
    vp.getField(6).set(false);
    return vp;
  }

  /**
   * Decodes an obfuscated string.
   */
  private static String decode(String codeWord)
  {
    // XORs each character with one of five keys picked by its index modulo 5; the result has the
    // same length, and applying it twice gives the input back.
    char[] ia = codeWord.toCharArray();
    int l = ia.length;

    for(int i = 0; i < l; i++)
    {
      int key;

      switch(i % 5)
      {
        case 0:
          key = 62;
          break;
        case 1:
          key = 116;
          break;
        case 2:
          key = 22;
          break;
        case 3:
          key = 65;
          break;
        default:
          key = 64;
          break;
      }

      ia[i] = (char)(ia[i] ^ key);
    }

    return new String(ia);
  }

}
