/*
 * A FrameLayout that keeps the size its parent offers but forces every child to the full width and
 * a height of width × 17/9, pinned to the top-left. onMeasure stores the child rectangle in four
 * fields that onLayout then applies, so layout relies on measurement having run first. Children
 * taller than the container are cropped by the clipping each constructor turns on.
 */
package com.belnera.browser

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * 宽高比约束容器：直接按视窗宽度算子 View 高度（宽:高 = 9:17），不居中不偏移。
 * 子 View 高度 = 宽度 × 17/9，自身尺寸沿用父布局给的宽高。
 */
class AspectFrameLayout : FrameLayout {
  // 直接铺满窗口（左 0～右 windowWidth / 上 0～下 windowWidth×17/9），不居中不偏移
  private var childLeft: Int = 0
  private var childTop: Int = 0
  private var childRight: Int = 0
  private var childBottom: Int = 0

  constructor(context: Context) : super(context) {
    // A generated id is assigned only when the view has none yet.
    if (id == View.NO_ID) id = View.generateViewId()
    setBackgroundColor(Color.BLACK)
    clipChildren = true
    clipToPadding = true
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    if (id == View.NO_ID) id = View.generateViewId()
    setBackgroundColor(Color.BLACK)
    clipChildren = true
    clipToPadding = true
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    if (id == View.NO_ID) id = View.generateViewId()
    setBackgroundColor(Color.BLACK)
    clipChildren = true
    clipToPadding = true
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val widthPx = View.MeasureSpec.getSize(widthMeasureSpec)
    val heightPx = View.MeasureSpec.getSize(heightMeasureSpec)

    // 高 = 宽 × 17/9；直接铺满左上，不居中
    val targetH = (widthPx * 17.0 / 9.0).toInt()
    // Example: width 1080 gives targetH 2040; with a parent height of 1920, the bottom 120 px of
    // each child is clipped.
    childLeft = 0
    childRight = widthPx
    childTop = 0
    childBottom = targetH

    // 子 View 按目标尺寸精确测量，撑满此区
    measureChildren(
      View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(targetH, View.MeasureSpec.EXACTLY)
    )

    // 自身测量尺寸 = 父布局给的 widthPx × heightPx（沿用）
    setMeasuredDimension(widthPx, heightPx)
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    for (i in 0 until childCount) {
      val child = getChildAt(i)
      // Every child gets the same rectangle, so children stack on top of one another.
      child.layout(childLeft, childTop, childRight, childBottom)
    }
  }
}
