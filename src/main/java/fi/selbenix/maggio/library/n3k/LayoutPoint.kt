package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientPoint

interface LayoutPoint {
		/** Location using a top-left origin */
		val x: Double
		/** Location using a top-left origin */
		val y: Double

		/**
		 * Returns a new point shifted by dx and dy; the receiver is left unchanged.
		 */
		fun moving(dx: Double, dy: Double): LayoutPoint

		fun toMutablePoint(): MutableLayoutPoint = MutableLayoutPoint(x, y)

		companion object {
			fun fromGradientPoint(gp: GradientPoint): LayoutPoint = LayoutRect.point(gp.x, gp.y)
			// A point is a LayoutRect with zero size.
			val zero: LayoutPoint by lazy { LayoutRect(0.0,0.0,0.0,0.0) }
	}

}
