/*
 * Binds user rows: a rounded avatar, name, an age badge styled by sex, distance and last login,
 * and signature. When a click listener is given, both the avatar and a follow button use it, and
 * the listener tells them apart by their tags. The divider line is shown only on the last row.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.models.RelationBean;
import com.ixsaza.shike.utils.FadeInOnce;

public class RelationAdapter extends RecyclerAdapter<RelationBean> {

    private DisplayImageOptions mAvatarOptions;
    View.OnClickListener click;

    public RelationAdapter(Context context, View.OnClickListener click) {
        super(context, R.layout.item_relation);
	    // Only a loading placeholder is set; avatars are drawn with rounded corners of dp64.
	    mAvatarOptions = new DisplayImageOptions.Builder()
			    .showImageOnLoading(R.drawable.ic_avatar_default)
			    .cacheInMemory(true)
			    .cacheOnDisk(true)
			    .considerExifParams(true)
			    .displayer(new RoundedBitmapDisplayer(context.getResources()
					    .getDimensionPixelSize(R.dimen.dp64))).build();
	    this.click = click;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, RelationBean relation) {
	    ImageLoader.getInstance().displayImage(relation.getImgUrl(), holder.image(R.id.icon), mAvatarOptions, FadeInOnce.getInstance());
        holder.text(R.id.tv_name, relation.getName());
	    TextView tvAge = (TextView) holder.get(R.id.tv_age);
        tvAge.setText(relation.getAge());
	    // 1 = male
	    if (relation.getSex() == 1) {
		    tvAge.setBackgroundResource(R.drawable.bg_circle_btn_blue);
		    tvAge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_boy, 0, 0, 0);
	    } else {
		    tvAge.setBackgroundResource(R.drawable.bg_circle_btn_pink);
		    tvAge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_girl, 0, 0, 0);
	    }
        // Distance and login time are joined as "dis | login".
        holder.text(R.id.tv_dis_time, relation.getDis() + " | " + relation.getLogin());
        holder.text(R.id.tv_sign, relation.getSign());
	    // The avatar's tag is the Integer row position, while the action button's tag is the
	    // RelationBean, so the shared listener can tell which view was tapped.
	    holder.image(R.id.icon).setTag(position);
        // Without a listener, the action view's visibility is left as it is here.
        if (click != null) {
	        holder.image(R.id.icon).setOnClickListener(click);
	        TextView action = (TextView) holder.get(R.id.tv_action);
	        action.setVisibility(View.VISIBLE);
	        // The button reads 取消关注 (unfollow) when already followed, and 关注 (follow) otherwise.
	        action.setText(relation.isFollow() ? "取消关注" : "关注");
	        action.setTag(relation);
	        action.setOnClickListener(click);
        }
        // getItemCount() - 1 is the last row, so only that row shows the line.
        holder.get(R.id.v_line).setVisibility(getItemCount() - 1 == position ? View.VISIBLE : View.GONE);
    }

}
