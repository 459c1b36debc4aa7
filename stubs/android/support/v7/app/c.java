package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the shrunk name under which the app calls the support library's AlertDialog
 * builder, which no package serves: c.a is the builder and its field a the builder's parameters.
 * create() hands everything on to android.support.v7.app.AlertDialog.Builder.
 */
public class c
{
	public static class a
	{
		public final Params a;

		public a(Context context)
		{
			a = new Params(context);
		}

		/** Sets the title. */
		public a a(int titleId)
		{
			a.title = a.a.getText(titleId);
			return this;
		}

		/** Sets the content view. */
		public a a(View view)
		{
			a.view = view;
			return this;
		}

		/** Sets the listener of the OK button. */
		public a a(DialogInterface.OnClickListener listener)
		{
			a.positiveListener = listener;
			return this;
		}

		/** Sets the message. */
		public a b(CharSequence message)
		{
			a.message = message;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener)
		{
			a.cancelListener = listener;
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog a()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
					.setTitle(a.title)
					.setMessage(a.message)
					.setView(a.view)
					.setPositiveButton(android.R.string.ok, a.positiveListener)
					.setOnCancelListener(a.cancelListener);
			if (a.l != null)
				builder.setNegativeButton(a.l, a.n);
			return builder.create();
		}
	}

	/** The builder's parameters: a is the context, l and n the negative button's text and listener. */
	public static class Params
	{
		public final Context a;
		public CharSequence l;
		public DialogInterface.OnClickListener n;
		CharSequence title, message;
		View view;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnCancelListener cancelListener;

		Params(Context context)
		{
			a = context;
		}
	}
}
