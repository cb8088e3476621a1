/*
 * Binds the hosting activity as the fragment's typed contract during attach, then runs the parent
 * attach and registers the fragment once with the activity as an ItemListener. The activity is
 * checked at runtime against the type argument that the direct subclass gives ContractWebFragment.
 * The contract can be read through getContract between attach and detach.
 */
package com.evledor.mobile.android.xweb;

import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ItemListener;

/**
 * ContractWebFragment is the common super-class for fragments that call back into their
 * embedding Activity. It establishes the mContract field.
 * @param <T> the type of the contract
 */
public abstract class ContractWebFragment<T> extends ContentWebFragment
{
    private static final String TAG = "c";

    private ItemListener mBackButtonHandler;
    private T mContract;

    @Override
    protected void doAttach()
    {
        FragmentActivity activity = getActivity();
        try
        {
            Class<?> contractClass = contractClass();
            if (null != contractClass) {
                // Needed because the cast to T below is unchecked under erasure; without it a
                // wrong activity would only fail on first use of the contract. A null activity or
                // a null class passes without error.
                contractClass.cast(activity);
            }
            mContract = (T) activity;
        }
        catch (ClassCastException e)
        {
            throw new IllegalStateException(activity.getClass().getSimpleName()+" does not implement contract interface for "+getClass().getSimpleName(), e);
        }

        super.doAttach();

        try {
            if(null == mBackButtonHandler) {
                if(null != activity) {
                    // the activity handles the back button; remember it and register this fragment
                    mBackButtonHandler = (ItemListener)activity;
                    mBackButtonHandler.onItemAdded(this);
                }
                else {
                    CLogger.logAtPriority(TAG, Log.VERBOSE, "doAttach -- activity is null!");
                }
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "onAttach(fragment) -- problem setting BackButtonHandlerInterface", e);
        }
    }

    public final T getContract()
    {
        return mContract;
    }

    private Class<?> contractClass()
    {
        Class<?> c = getClass();
        // Example: Leaf extends Mid, and Mid extends ContractWebFragment<Api>; the loop stops at
        // Mid, whose generic superclass yields Api.
        while (c.getSuperclass() != ContractWebFragment.class) {
            c = c.getSuperclass();
        }
        Type t = c.getGenericSuperclass();
        if (t instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
            if (arg instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) arg).getRawType();
            }
        }
        return null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mContract = null;   // prevents leaks
    }
}
