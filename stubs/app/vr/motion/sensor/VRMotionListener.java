// Stand-in for the VR library's motion-sensor callback (not on Maven Central); the app only passes it on.
package app.vr.motion.sensor;

public interface VRMotionListener {
}
