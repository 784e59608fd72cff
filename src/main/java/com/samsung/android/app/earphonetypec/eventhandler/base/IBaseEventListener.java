/*
 * Empty marker interface that listeners extend, as IFotaProcessListener does.
 */
package com.samsung.android.app.earphonetypec.eventhandler.base;

public interface IBaseEventListener {

}
