/*
 * A title bar inflated from a layout, with a title and left and right buttons set up from TitleBar
 * XML attributes in the constructor. Each button shows only when it has text or an icon, and the
 * left one also depends on showLeft. Each button's click action is chosen separately. An attribute
 * naming a method gives a listener that calls that method on the context by reflection. Otherwise
 * the left button finishes the hosting activity. Setters let callers change listeners, texts,
 * icons and visibility later.
 */
package com.melvelix.libs.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melvelix.com.mechcard.R;

import java.lang.reflect.Method;

/**
 * 标题栏，属性通过 values.xml 中的 declare-styleable TitleBar 声明
 */
public class TitleBar extends RelativeLayout {

	private TextView tvTitle;
	private Button btnLeft;
	private Button btnRight;
	/**
	 * Used as the left button's listener when no onLeftClick method is given; it is public, so
	 * callers can attach it again after replacing the listener.
	 */
	public FinishOnClickListener DefaultLeftClickListener = new FinishOnClickListener();

	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflation has to come first, because every findViewById below looks up children that
		// this layout adds to the view.
		View.inflate(context, R.layout.sys_header, this);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TitleBar, defStyle, 0);

		// the title
		this.tvTitle = (TextView) this.findViewById(R.id.titlebar_title);
		String tmpStr = a.getString(R.styleable.TitleBar_title);
		this.tvTitle.setText(tmpStr == null ? "" : tmpStr);

		// White when no title colour is set.
		this.tvTitle.setTextColor(a.getColor(R.styleable.TitleBar_titleColor, Color.WHITE));

		// -1 marks an unset size; only a positive pixel size replaces the title size set by the
		// layout.
		int tmpDim = a.getDimensionPixelSize(R.styleable.TitleBar_titleSize, -1);
		if (tmpDim > 0)
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, tmpDim);

		// the left button
		this.btnLeft = (Button) this.findViewById(R.id.titlebar_left);
		tmpStr = a.getString(R.styleable.TitleBar_leftText);
		if (!TextUtils.isEmpty(tmpStr))
			btnLeft.setText(tmpStr);

		ColorStateList tmpColors = a.getColorStateList(R.styleable.TitleBar_leftTextColor);
		if (tmpColors != null)
			this.btnLeft.setTextColor(tmpColors);

		Drawable tmpDrawable = a.getDrawable(R.styleable.TitleBar_leftDrawable);
		if (tmpDrawable != null) {
			setLeftDrawable(tmpDrawable);
		}

		// showLeft counts as true when the attribute is absent.
		boolean tmpBool = a.getBoolean(R.styleable.TitleBar_showLeft,true);
		// The left button shows only when allowed by showLeft and it has text or an icon.
		btnLeft.setVisibility(tmpBool && (!TextUtils.isEmpty(tmpStr) || tmpDrawable != null) ? VISIBLE : GONE);
		// 如果显示left，并且left有icon的情况，则重新设置 visibility
		if (tmpBool && btnLeft.getCompoundDrawables()[0] != null && a.hasValue(R.styleable.TitleBar_showLeft)) {
			// This is reached only when showLeft is written explicitly as true and the button
			// already has a left icon, such as one from the layout, so it shows even without text
			// or a leftDrawable.
			btnLeft.setVisibility(VISIBLE);
		}
		// the right button
		this.btnRight = (Button) this.findViewById(R.id.titlebar_right);

		tmpStr = a.getString(R.styleable.TitleBar_rightText);
		if (!TextUtils.isEmpty(tmpStr))
			btnRight.setText(tmpStr);
		tmpColors = a.getColorStateList(R.styleable.TitleBar_rightTextColor);
		if (tmpColors != null)
			this.btnRight.setTextColor(tmpColors);

		tmpDrawable = a.getDrawable(R.styleable.TitleBar_rightDrawable);
		if (tmpDrawable != null) {
			setRightDrawable(tmpDrawable);
		}
		// The right button has no show flag: it is hidden when it got neither text nor a
		// rightDrawable from attributes.
		btnRight.setVisibility(TextUtils.isEmpty(tmpStr) && tmpDrawable == null ? GONE : VISIBLE);
		// Click methods
		tmpStr = a.getString(R.styleable.TitleBar_onLeftClick);
		// A method name in onLeftClick replaces the default left action, which finishes the activity.
		if (!TextUtils.isEmpty(tmpStr)) {
			// The method is looked up once, here, on the context's class; it must take a single
			// View parameter.
			this.btnLeft.setOnClickListener(new DefaultOnClickListener(tmpStr));
		} else {
			this.btnLeft.setOnClickListener(DefaultLeftClickListener);
		}

		tmpStr = a.getString(R.styleable.TitleBar_onRightClick);
		// With no onRightClick attribute, the constructor gives the right button no listener.
		if (tmpStr != null)
			this.btnRight.setOnClickListener(new DefaultOnClickListener(tmpStr));

		// This comes after the last attribute read, because the TypedArray must not be used once
		// it is recycled.
		a.recycle();
	}

	public void setOnLeftClickedListener(android.view.View.OnClickListener l) {
		this.btnLeft.setOnClickListener(l);
	}

	public void setOnRightClickedListener(android.view.View.OnClickListener l) {
		this.btnRight.setOnClickListener(l);
	}

	public Button getLeftButton() {
		return btnLeft;
	}

	public Button getRightButton() {
		return btnRight;
	}

	public void setTitle(CharSequence text) {
		tvTitle.setText(text == null ? "" : text);
	}

	public void setLeftText(CharSequence text) {
		this.btnLeft.setText(text);
	}

	public void setRightText(CharSequence text) {
		this.btnRight.setText(text);
	}

	public void hideLeft(boolean flag) {
		this.btnLeft.setVisibility(flag ? GONE : VISIBLE);
	}

	public void hideRight(boolean flag) {
		this.btnRight.setVisibility(flag ? GONE : VISIBLE);
	}

	/**
	 * 设置左边按钮的图标
	 */
	public void setLeftDrawable(Drawable drawable) {
		// Compound drawables need explicit bounds, and the intrinsic size draws the icon at its
		// natural size. Passing null for the other slots clears any icons there.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		btnLeft.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * 设置右边按钮的图标
	 */
	public void setRightDrawable(Drawable drawable) {
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// The icon goes in the right slot, with the same bounds rule, and the other slots are
		// cleared.
		btnRight.setCompoundDrawables(null, null, drawable, null);
	}

	/**
	 * 根据手机的分辨率从 sp 的单位 转成为 px
	 */
	private int sp2px(float spValue) {
		final float fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before truncating rounds to the nearest pixel: 15 sp at scaledDensity 1.5
		// gives 22.5 + 0.5 = 23.
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * 默认的左键事件
	 */
	class FinishOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Disabling blocks repeated taps while the activity finishes, and nothing here enables
			// the button again. With a context that is not an Activity, the button just stays
			// disabled.
			v.setEnabled(false);
			Context c = getContext();
			if (c instanceof Activity) {
				((Activity) c).finish();
			}
		}
	}

	/**
	 * 默认的 反射点击事件
	 */
	class DefaultOnClickListener implements OnClickListener {
		Method method;

		DefaultOnClickListener(String name) {
			try {
				// getDeclaredMethod sees only methods declared on the context's own class, not
				// inherited ones, and setAccessible lets a private handler be called. If the
				// lookup fails, the error is logged and method stays null.
				this.method = getContext().getClass().getDeclaredMethod(name, View.class);
				this.method.setAccessible(true);
			} catch (Exception e) {
				Log.e("DIZ", "Failed find method of onLeftClick : " + name, e);

			}
		}

		@Override
		public void onClick(View v) {
			try {
				// The button is disabled during the call and enabled again in finally. So the
				// button stays clickable afterwards even when the handler throws or the method
				// lookup failed. Such errors are logged, not rethrown.
				v.setEnabled(false);
				this.method.invoke(getContext(), new Object[] { v });
			} catch (Exception e) {
				Log.e("DIZ", "Failed invoke method of onLeftClick : " + this.method, e);
			} finally {
				v.setEnabled(true);
			}
		}
	}
}
