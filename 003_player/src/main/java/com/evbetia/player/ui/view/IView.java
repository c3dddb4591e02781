/*
 * Base contract for every platform view: visibility, alpha, position, size, margins, scale,
 * posting runnables, parent access, a preparation step and disposal.
 */
package com.evbetia.player.ui.view;

public interface IView {


	public enum Alignment {
		/**
		 * maskValue returns the number given here; several constants share one, for example
		 * BOTTOM_LEFT and TOP_RIGHT are both 3, so the value cannot identify a constant.
		 */
		TOP_LEFT(1), BOTTOM_LEFT(3), CENTER_LEFT(5),
		TOP_RIGHT(3), BOTTOM_RIGHT(2), CENTER_RIGHT(6),
		TOP_CENTER(5), BOTTOM_CENTER(6),
		CENTER(4),
		NONE(0);

		int value = 0;
		Alignment(int value) {
			this.value = value;
		}

		public int maskValue() {
			return value;
		}
	}

	/**
	 * Negative sentinels, so they never clash with a real size of zero or more.
	 */
	public final static int MATCH_PARENT = -1;
	public final static int WRAP_CONTENT = -2;

	/**
	 * HMASK covers the low byte and VMASK the next one.
	 */
	public final static int HMASK		=		0x000000FF;
	public final static int VMASK		=		0x0000FF00;

	public final static int LEFT_MASK	=		0x00000001;
	public final static int RIGHT_MASK	=		0x00000002;
	public final static int HCENTER_MASK	=	0x00000004;
	/**
	 * Vertical flags reuse the horizontal bit values, so CENTER_MASK, 4 | 4, equals 4.
	 */
	public final static int TOP_MASK	=		0x00000001;
	public final static int BOTTOM_MASK	=		0x00000002;
	public final static int VCENTER_MASK	=	0x00000004;
	public final static int		CENTER_MASK =	HCENTER_MASK | VCENTER_MASK;

	void setAlpha(float value);

	void setVisible(boolean value);
	boolean isVisible();
	boolean isDisplayed();
	void setDisplayed(boolean value);

	void setPositionAlign(Alignment alignmentType);
	void setPosition(float left, float top);

	void setDimensions(float width, float height);

	void setUnresctrictedMargins();
	void setMargins(float left, float top, float right, float bottom);
	void setScale(float scaleHorizontal, float scaleVertical); // внутренний скейл, например канвы

	boolean post(Runnable action); // вариан. Так как в андроиде не все вьюхи реальный IView.
	boolean postDelayed(Runnable action, long delayMilis);
	boolean removeCallbacks(Runnable action);
	IContainerView getParent();

	void removeFromParent();

	boolean prepare(Runnable callback); // небоходимо предварительная подготовка - для чтения Bitmap, скажем. в отдельном потоке.
	void dispose();
	void bringToFront();

}
