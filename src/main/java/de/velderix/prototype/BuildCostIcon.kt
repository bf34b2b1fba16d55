/*
 * Draws a cost icon on a 24 by 24 grid scaled to the view's size: a cyan lightning bolt for drive,
 * or stacked rectangles for steel.
 */
package de.velderix.prototype

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class BuildCostIcon(context:Context,private val drive:Boolean):View(context){
    /**
     * One Paint is reused, and its colour is set before each shape.
     */
    private val p=Paint()
    override fun onDraw(c: Canvas) {
        // Saving and restoring keeps the scale from carrying over to later drawing on the same
        // canvas.
        c.save()
        c.scale(width/24f,height/24f)
        if(drive){
            p.color=GameStyle.cyan
            c.drawPath(Path().apply{moveTo(13f,2f);lineTo(5f,13f);lineTo(11f,13f);lineTo(9f,22f);lineTo(20f,9f);lineTo(13f,9f);close()},p)
        } else {
            p.color=0xFF456B81.toInt()
            c.drawRect(3f,10f,21f,19f,p)
            p.color=0xFF9BBBC8.toInt()
            c.drawRect(6f,5f,18f,10f,p)
            c.drawRect(3f,10f,21f,13f,p)
            p.color=0xFFD6EFF2.toInt()
            c.drawRect(7f,6f,17f,8f,p)
        }
        c.restore()
    }
}
