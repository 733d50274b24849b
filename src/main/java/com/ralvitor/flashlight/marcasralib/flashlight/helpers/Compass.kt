/*
 * Turns accelerometer and magnetometer readings into a compass heading and animates an arrow image
 * toward it. start and stop register and unregister the listener. Between those calls, each
 * onSensorChanged smooths the reading for its own sensor, builds a rotation matrix from both
 * smoothed vectors, and converts the azimuth to the range 0 to 360 degrees. adjustArrow then
 * rotates arrowView from the previous heading to the new one and writes the heading, with its
 * compass point, into mDegreeTextView. Both views are assigned from outside after construction.
 */
package com.ralvitor.flashlight.marcasralib.flashlight.helpers

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

class Compass(context: Context) : SensorEventListener {
    companion object {
        private val TAG: String = "Compass"
    }

    var arrowView: ImageView? = null
    var mDegreeTextView: TextView? = null
    var mDirectionDegreeTextView: TextView? = null
    /**
     * azimuth is the newest heading in [0, 360). currentAzimuth is the heading the arrow was last
     * animated to; adjustArrow shifts it by 360 only briefly before resetting it.
     */
    private var azimuth = 0f
    private var currentAzimuth = 0f

    /**
     * Smoothed gravity and magnetic vectors start at zero and persist across events; each event
     * updates only the vector for its own sensor.
     */
    private val mGravity = FloatArray(3)
    private val mGeomagnetic = FloatArray(3)

    private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * If a sensor is missing, the !! throws during construction, which CompassActivity catches.
     */
    private val gsensor: Sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
    private val msensor: Sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)!!

    fun start(){
        // Both sensors feed this same listener at game rate; stop unregisters it from all of them
        // in one call.
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME)
        sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME)
    }
    fun stop(){
        sensorManager.unregisterListener(this)
    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Low-pass filter on the raw sensor readings
        synchronized(this){
            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                // Each axis keeps 97% of its old value and takes 3% of the new reading. Example:
                // an old value of 0 and a reading of 9.8 give 0.294.
                mGravity[0] = 0.97f * mGravity[0] + (1 - 0.97f) * event.values[0]
                mGravity[1] = 0.97f * mGravity[1] + (1 - 0.97f) * event.values[1]
                mGravity[2] = 0.97f * mGravity[2] + (1 - 0.97f) * event.values[2]

            }
            if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic[0] = 0.97f * mGeomagnetic[0] + (1 - 0.97f) * event.values[0]
                mGeomagnetic[1] = 0.97f * mGeomagnetic[1] + (1 - 0.97f) * event.values[1]
                mGeomagnetic[2] = 0.97f * mGeomagnetic[2] + (1 - 0.97f) * event.values[2]
            }
            // Both arrays must hold 9 floats because getRotationMatrix fills them as 3x3 matrices.
            val R = FloatArray(9)
            val I = FloatArray(9)
            // While either smoothed vector is still all zero, no matrix can be built; success is
            // false and the arrow keeps its last position.
            val success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)
            if (success) {
                Log.d(TAG, " R: ${R.contentToString()} I: ${I.contentToString()}")

                val orientation = FloatArray(3)
                SensorManager.getOrientation(R, orientation)
                azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
                // getOrientation returns the azimuth in radians from -π to π, so the degrees run
                // from -180 to 180. Adding 360 and taking the remainder moves them into [0, 360);
                // for example, -90 becomes 270.
                azimuth = (azimuth + 360) % 360
                adjustArrow()
            }
        }


    }

    private fun adjustArrow() {
        if (arrowView == null) {
            Log.i(TAG, "arrow view is not set")
            return
        }

        // A turn across north starts a full turn away, so the arrow takes the short way round.
        if (azimuth - currentAzimuth > 180) currentAzimuth += 360
        else if (currentAzimuth - azimuth > 180) currentAzimuth -= 360
        // The angles are negated so the image turns opposite to the heading, and the 0.5, 0.5
        // pivot turns it about its centre. Example: going from 350 to a heading of 10,
        // currentAzimuth becomes -10, so the rotation runs from 10 to -10.
        val an: Animation = RotateAnimation(-currentAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        currentAzimuth = azimuth
        // The text shows the heading truncated to whole degrees, so 359.7 shows as 359. Because
        // this call sits here, the text is updated only when arrowView is set.
        updateTextDirection(currentAzimuth.toInt())

        an.duration = 500
        an.repeatCount = 0
        // fillAfter keeps the image at its end angle after the 500 ms animation, so the next
        // animation starts where this one stopped.
        an.fillAfter = true
        arrowView!!.startAnimation(an)

    }

    private fun updateTextDirection(degree: Int) {
        var sValueDegrees: String? = null
        var sValueDirection: String? = null

        // Together with the next line this gives the degree itself. Example: 0 gives 0°, shown as
        // "0° N", and 90 gives 90°, shown as "90° E".
        val iDegree = 360+(-degree)
        val iFinalDegree = 360 - iDegree
        sValueDegrees = "$iFinalDegree\u00B0"

        // The ranges are checked in order and the first match wins. 1 to 10 and 350 to 359 read N,
        // 80 to 100 read E, 170 to 190 read S and 260 to 280 read W, while the gaps between get
        // NE, SE, SW or NW. 0 reaches N through a later branch. Example: 45 gives "45° NE".
        sValueDirection = if(iFinalDegree > 0 && iFinalDegree <= 10) "$sValueDegrees N"
        else if(iFinalDegree > 10 && iFinalDegree < 80) "$sValueDegrees NE"
        else if(iFinalDegree >= 80 && iFinalDegree <= 100) "$sValueDegrees E"
        else if(iFinalDegree > 100 && iFinalDegree < 170) "$sValueDegrees SE"
        else if(iFinalDegree >= 170 && iFinalDegree <= 190) "$sValueDegrees S"
        else if(iFinalDegree > 190 && iFinalDegree < 260) "$sValueDegrees SW"
        else if(iFinalDegree >= 260 && iFinalDegree <= 280) "$sValueDegrees W"
        else if(iFinalDegree > 280 && iFinalDegree < 350) "$sValueDegrees NW"
        else if(iFinalDegree >= 350 && iFinalDegree < 360) "$sValueDegrees N"

        //Return axis
        else if(iFinalDegree == 0) "$sValueDegrees N"
        else if(iFinalDegree == 360) "0\u00B0 N"
        else if(iFinalDegree == 90) "$sValueDegrees E"
        else if(iFinalDegree == 180) "$sValueDegrees S"
        else if(iFinalDegree == 270) "$sValueDegrees W"
        else "$sValueDegrees "

        // Does nothing when no degree view was assigned.
        mDegreeTextView?.let { it.text = sValueDirection }
    }

    private fun updateTextArrow(degree: Int) {
        var sValueDegrees: String? = null

        val iFinalDegree = 359+(-degree)

        sValueDegrees = if(iFinalDegree > 0 && iFinalDegree < 90) "$iFinalDegree\u00B0 NE"
        else if(iFinalDegree > 90 && iFinalDegree < 180) "$iFinalDegree\u00B0 ES"
        else if(iFinalDegree > 180 && iFinalDegree < 270) "$iFinalDegree\u00B0 SW"

        //Return axis
        else if(iFinalDegree == 0) "$iFinalDegree\u00B0 N"
        else if(iFinalDegree == 90) "$iFinalDegree\u00B0 E"
        else if(iFinalDegree == 180) "$iFinalDegree\u00B0 S"
        else if(iFinalDegree == 270) "$iFinalDegree\u00B0 W"
        else "$iFinalDegree\u00B0 WN"

        mDegreeTextView?.let { it.text = sValueDegrees }
    }

}
