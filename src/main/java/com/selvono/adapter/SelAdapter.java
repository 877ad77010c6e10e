package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.data.db.UserDao;
import com.selvono.entity.UASel;

import java.util.ArrayList;
import java.util.List;

/**
 * Account picker list. Tapping a row's remove icon drops that account from the list, the local
 * user table and the caller.
 */
public class SelAdapter extends BaseAdapter {

	private List<UASel> accounts = new ArrayList<UASel>();
	private SelectUserCallback mCallback;
	private UserDao mUserDao;
	private Context context;

	public SelAdapter(Context context, List<UASel> accounts, SelectUserCallback mCallback) {
		this.context = context;
		this.accounts = accounts;
		this.mCallback = mCallback;
		
		mUserDao = new UserDao(context);
	}

	public interface SelectUserCallback {
	    public void removeUser(String userName);
	}       
	
	@Override
	public int getCount() {
		return accounts != null ? accounts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return accounts != null ? accounts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_select_account, null);
			holder.name = (TextView) convertView.findViewById(R.id.item_select_account_name);
			holder.cancel=(ImageView) convertView.findViewById(R.id.item_select_account_remove);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UASel uaSel = accounts.get(position);
		holder.name.setText(uaSel.getLoginName());
		// The row item rides on the button's tag so that one shared listener can serve every
		// recycled row.
		holder.cancel.setTag(uaSel);
		holder.cancel.setOnClickListener(onClickListener);
                
		return convertView;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                // Order matters: the list changes and redraws first, then the same login name is
                // deleted from UserDao and passed to the callback. Removal is by equals on the
                // UASel object.
                UASel uaSel = (UASel) v.getTag();
                accounts.remove(uaSel);
                notifyDataSetChanged();
                
                String name = uaSel.getLoginName();
                mUserDao.deleteUs(name);
                mCallback.removeUser(name);
        }
	};
	
	class ViewHolder {
		TextView name;
		ImageView cancel;
	}
}
