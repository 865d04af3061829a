/*
 * A button that, once a countdown starts, disables itself and shows a remaining-seconds text until
 * the count reaches zero, then restores its earlier text and enables itself again. startCount
 * starts a background thread that posts the remaining seconds about once a second to a Handler,
 * which updates the text. The button is its own click listener: a listener set from outside is
 * stored and called first, and the countdown starts on click only when auto-start is on. Detaching
 * from the window interrupts the thread.
 */
package com.melvelix.libs.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import melvelix.com.mechcard.R;

public class TimedButton extends Button implements View.OnClickListener {

	/**
	 * Countdown length in seconds; the attribute constructor overrides it with the count attribute,
	 * defaulting to 60.
	 */
	private int timeCount = 60;
	/**
	 * A format string whose single %d receives the remaining seconds.
	 */
	private String textafter = "%d秒后重新获取";
	private String textbefore = "点击获取验证码";
	private View.OnClickListener mOnclickListener;
	private boolean autoStartWhenClicked = false;
	private Thread thread;


	
	public TimedButton(Context context) {
		super(context);
		super.setOnClickListener(this);
		
	}

	public TimedButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	/**
	 * Reads the count and text attributes; a text attribute left unset keeps the button's own
	 * text before the count and the default text after it.
	 */
	public TimedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnClickListener(this);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimedButton, defStyle, 0);
		textbefore = a.hasValue(R.styleable.TimedButton_textBefore) ? a.getString(R.styleable.TimedButton_textBefore) : getText().toString();
		textafter = a.hasValue(R.styleable.TimedButton_textAfter) ? a.getString(R.styleable.TimedButton_textAfter) : textafter;
		timeCount = a.getInteger(R.styleable.TimedButton_count, 60);
		a.recycle();

		setText(textbefore);
		
	}


	public void startCount(){
		// Saved so the handler can put this text back when the count reaches zero.
		textbefore = getText().toString();
		setText( String.format( textafter , timeCount));
		setEnabled(false);
		
		thread = new Thread() {
			private long start = System.currentTimeMillis();
			private int count =  TimedButton.this.timeCount;
			
			@Override
			public void run() {
				
				while (!interrupted()) {
					// The value comes from elapsed wall-clock time, not from counting loop passes,
					// so sleep drift does not build up; for example, count 60 with 2500 ms elapsed
					// gives 60 - 2 = 58.
					int secondCount = (int) (count - ( System.currentTimeMillis() - start) / 1000);
					Message.obtain(handler, 0, secondCount , 0).sendToTarget();

					// A value of zero or less is posted before the loop exits, and that message is
					// what re-enables the button.
					if (secondCount <= 0) {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};
		thread.start();
		
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 <= 0) {
				TimedButton.this.setEnabled(true);
				TimedButton.this.setText(textbefore);
			} else {
				TimedButton.this.setText(String.format( textafter, msg.arg1));
			}
		}

	};

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// The constructors pass the button itself, which goes to the view; any other listener,
		// null included, is kept for onClick to forward.
		if (l instanceof TimedButton) {
			super.setOnClickListener(l);
		} else {
			mOnclickListener = l;
		}
	}

	@Override
	public void onClick(View v) {
		if (mOnclickListener != null) {
			mOnclickListener.onClick(v);
		}
		if (autoStartWhenClicked) {
			startCount();
		}

	}
	
	@Override
	protected void onDetachedFromWindow() {
		if( this.thread!=null)
			thread.interrupt();
		super.onDetachedFromWindow();
	}




	public TimedButton setTextAfter(String text) {
		this.textafter = text;
		return this;
	}

	public TimedButton setTimeCount(int timeCount) {
		this.timeCount = timeCount;
		return this;
	}

	public TimedButton setAutoStartCount(boolean auto) {
		this.autoStartWhenClicked = auto;
		return this;
	}
}
