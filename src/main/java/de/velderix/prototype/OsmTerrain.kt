/*
 * Reads a bundled JSON asset of polygons, converts every ring vertex from longitude/latitude into
 * terrain coordinates, and stores each polygon as a path with its kind and bounds. On its first
 * call, draw cuts one repeating texture shader per kind out of an atlas bitmap. It then maps a
 * view centred on the given position onto the canvas and fills only the shapes whose bounds
 * intersect that view.
 */
package de.velderix.prototype

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

import org.json.JSONObject

class OsmTerrain private constructor(private val shapes: List<Shape>) {
    /**
     * Stays null until the first draw builds it, so each instance decodes the atlas only once.
     */
    private var shaders: Map<String, BitmapShader>? = null

    data class Shape(val kind: String, val bounds: RectF, val path: Path)

    fun draw(canvas: Canvas, context: Context, width: Int, height: Int, latitude: Double, longitude: Double, spanMeters: Float = 1_000f) {
        if (shaders == null) {
            // The texture atlas holds the six terrain kinds in a 3x2 grid
            val source = BitmapFactory.decodeResource(context.resources, R.drawable.osm_textures_v1)
            val w = source.width / 3
            val h = source.height / 2
            shaders = listOf("meadow","forest","ruins","rock","water","wetland").mapIndexed { index, kind ->
                val tile = Bitmap.createBitmap(source, index % 3 * w, index / 3 * h, w, h)
                BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT).apply {
                    // Scales each tile so one repetition spans 128 units in drawing space, which
                    // means 128 terrain units after the canvas transform below.
                    setLocalMatrix(Matrix().apply { setScale(128f / w, 128f / h) })
                }.let { kind to it }
            }.toMap()
        }
        val cx = TerrainCoordinates.x(longitude); val cy = TerrainCoordinates.y(latitude)
        val scale = width / spanMeters
        /**
         * The horizontal extent equals spanMeters and the vertical extent follows the aspect
         * ratio: width 1000, height 2000 and span 1000 give scale 1 and a 1000 x 2000 rect.
         */
        val view = RectF(cx - spanMeters / 2, cy - height / scale / 2, cx + spanMeters / 2, cy + height / scale / 2)
        val paint = Paint().apply { isFilterBitmap = false }
        /**
         * Order matters: move the origin to the screen centre, scale, then shift so (cx, cy) lands
         * on that centre; restore undoes all three.
         */
        canvas.save(); canvas.translate(width / 2f, height / 2f); canvas.scale(scale, scale); canvas.translate(-cx, -cy)
        /**
         * This cheap bounds test skips off-screen polygons before any path is drawn.
         */
        for (shape in shapes) if (RectF.intersects(view, shape.bounds)) {
            paint.shader = shaders?.get(shape.kind)
            // Shapes whose kind has no texture are not drawn at all.
            if (paint.shader != null) canvas.drawPath(shape.path, paint)
        }
        canvas.restore()
    }

    companion object {
        fun load(context: Context): OsmTerrain {
            val data = JSONObject(context.assets.open("terrain/wuerzburg-sued.json").bufferedReader().use { it.readText() })
            val polygons = data.getJSONArray("polygons")
            return OsmTerrain(List(polygons.length()) { index ->
                val polygon = polygons.getJSONObject(index)
                val path = Path().apply {
                    // EVEN_ODD makes rings nested inside an outer ring render as holes.
                    fillType = Path.FillType.EVEN_ODD
                    val rings = polygon.getJSONArray("rings")
                    for (r in 0 until rings.length()) {
                        val ring = rings.getJSONArray(r)
                        for (i in 0 until ring.length()) {
                            val point = ring.getJSONArray(i)
                            val x = TerrainCoordinates.x(point.getDouble(0)); val y = TerrainCoordinates.y(point.getDouble(1))
                            if (i == 0) moveTo(x, y) else lineTo(x, y)
                        }
                        close()
                    }
                }
                // computeBounds with exact set to true measures the real path; draw uses this rect
                // for culling.
                Shape(polygon.getString("kind"), RectF().also { path.computeBounds(it, true) }, path)
            })
        }
    }
}
