/*
 * Keeps one login record (user, password, uid, ticket) as an Android system account of the
 * configured account type, through AccountManager. A single instance per process is created lazily
 * by get. Writes go through putRTKT, which removes every account of that type before adding the
 * new one, so reads only use the first account returned. The password is stored encoded with the
 * user name and decoded with the same name on read. The ticket is stored under both "rtkt" and
 * "sid", and a read falls back to "sid" when "rtkt" is empty. Failures are logged and reported as
 * null or false rather than thrown.
 */
package com.zalrelor.uac.android.common.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.zalrelor.uac.android.common.Config;
import com.zalrelor.uac.android.common.util.DESEncoder;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.TextUtils;

public class SystemAccountProvider extends BasicProvider
{
    private static final String TAG = "SystemAccountProvider";

    private static final String COLUMN_UID = "uid";
    private static final String COLUMN_PREFERRED = "preferred";
    private static final String COLUMN_RTKT = "rtkt";
    /**
     * Process-wide instance created by get; it stays null until the first call.
     */
    private static Provider provider = null;
    private AccountManager am = null;
    
    /**
     * Synchronized so that concurrent first calls create only one instance. The application
     * context is kept because the instance lives in a static field; later calls ignore their
     * context argument.
     */
    public synchronized static Provider get(Context context)
    {
        if(null == provider)
        {
            Context appctx = context.getApplicationContext();
            provider = new SystemAccountProvider(appctx);
        }
        
        return provider;
    }
    
    private SystemAccountProvider(Context context)
    {
        am = AccountManager.get(context);
    }
    
    /**
     * Returns null when no account of the type exists or when any step throws. If there are
     * several accounts, only the first is used and a warning is logged.
     */
    public RTKTEntity getRTKT()
    {
        RTKTEntity entity = null;
        Account[] accounts = null;

        try
        {
            accounts = am.getAccountsByType(Config.getAccountType());
            if (null != accounts && accounts.length > 0)
            {
                /* get the first */
                if(accounts.length > 1)
                {
                    LogUtil.w(TAG, "there're " + accounts.length + " rtkts");
                }
                
                String user = accounts[0].name;
                // Must use the same user name that insertRTKT and updatePwd passed to encB64, or
                // the password will not decode.
                String password = DESEncoder.decB64(am.getPassword(accounts[0]), user);
                String uid = am.getUserData(accounts[0], COLUMN_UID);
                String sid = am.getUserData(accounts[0], "sid");
                String rtkt = am.getUserData(accounts[0], COLUMN_RTKT);
                
                // Falls back to the "sid" value. Example: "rtkt" is empty and "sid" is "abc", so
                // the entity gets ticket "abc".
                rtkt = TextUtils.isEmpty(rtkt) ? sid : rtkt;
                
                entity = new RTKTEntity(user, password, uid, rtkt);
                LogUtil.i(TAG, "getRTKT (" + entity + "");
            }
            else
            {
                LogUtil.i(TAG, "getRTKT (null)");
            }
        }
        catch(Throwable e)
        {
            LogUtil.e(TAG, "getRTKT failed(Throwable)", e);
        }
        
        return entity;
    }
    
    public boolean putRTKT(RTKTEntity entity)
    {
        if(null == entity)
        {
            LogUtil.e(TAG, "put rtkt failed(illegal paramter)");
            return false;
        }
        
        // The result of the clear is ignored, so the insert is still tried after a failed clear.
        // addAccountExplicitly returns false for an existing name and type, so clearing first is
        // what lets the same user be written again.
        clearRTKT();
        
        return insertRTKT(entity);
    }
    
    private boolean insertRTKT(RTKTEntity entity)
    {
        boolean result = false;
        
        try
        {
            Account account = new Account(entity.getUser(), Config.getAccountType());
            String cipher = DESEncoder.encB64(entity.getPwd(), entity.getUser());
            Bundle bundle = new Bundle();
            bundle.putString(COLUMN_UID, entity.getUID());
            // The preferred flag is always written as "1".
            bundle.putString(COLUMN_PREFERRED, "1");
            bundle.putString(COLUMN_RTKT, entity.getRTKT());
            // The ticket is duplicated under "sid" for readers of that key; getRTKT falls back to
            // it.
            bundle.putString("sid", entity.getRTKT());
            
            result = am.addAccountExplicitly(account, cipher, bundle);
            if(result)
            {
                LogUtil.i(TAG, "[rtkt:" + entity + "] insert rtkt ok");
            }
            else
            {
                LogUtil.e(TAG, "[rtkt:" + entity + "] insert rtkt failed");
            }
        }
        catch(Exception e)
        {
            LogUtil.e(TAG, "[rtkt:" + entity + "insert rtkt failed(Exception)", e);
        }
        catch(Throwable e)
        {
            LogUtil.e(TAG, "[rtkt:" + entity + "insert rtkt failed(Throwable)", e);
        }
        
        return result;
    }

    public boolean clearRTKT()
    {
        try
        {
            Account[] accounts = am.getAccountsByType(Config.getAccountType());
            
            if(null != accounts)
            {
                for(Account account : accounts)
                {
                    // getResult blocks until each removal finishes. Any exception, including one
                    // from a single account, ends the loop and gives false.
                    AccountManagerFuture<Boolean> future = am.removeAccount(account, null, null);
                    future.getResult();
                }
            }
            
            LogUtil.i(TAG, "clear rtkt ok");
            return true;
        }
        catch(Throwable e)
        {
            LogUtil.e(TAG, "clear rtkt failed(Throwable)", e);
        }
        
        return false;
    }
    
    /**
     * Builds the Account from the name and type only, and uses the same encoding as insertRTKT so
     * that getRTKT can decode the result.
     */
    public boolean updatePwd(String user, String pwd)
    {
        try
        {
            Account account = new Account(user, Config.getAccountType());
            String cipher = DESEncoder.encB64(pwd, user);
            am.setPassword(account, cipher);
            LogUtil.i(TAG, "[user:" + user + "] update pwd ok");
            return true;
        }
        catch(Exception e)
        {
            LogUtil.e(TAG, "[user:" + user + "] update pwd failed(Exception)", e);
        }
        catch(Throwable e)
        {
            LogUtil.e(TAG, "[user:" + user + "] update pwd failed(Throwable)", e);
        }
        
        return false;
    }
    
    /**
     * Renames by reading the stored record, changing its user and rewriting it through putRTKT.
     * The password is then re-encoded under the new name. Returns false when there is no stored
     * record.
     */
    public boolean updateUser(String oldUser, String newUser)
    {
        boolean result = false;
        
        RTKTEntity entity = getRTKT();
        if(null != entity)
        {
            entity.setUser(newUser);
            result = putRTKT(entity);
        }
        
        return result;
    }
}
