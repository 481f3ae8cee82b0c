/*
 * Binds a list of News to item_news rows, one row per element. Title and description go through
 * Html.fromHtml, so feed markup such as <b> becomes styling, not visible tags.
 */
package recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellatro.corequiz.R;

import entity.News;

import java.util.ArrayList;

/**
 * One row per item with its title and description, both given as HTML by the feeds.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    private ArrayList<News> list;
    private Context context;

    public NewsAdapter(ArrayList<News> list, Context context) {
        // The list is held by reference, not copied, so a caller that changes it must notify the
        // adapter.
        this.list = list;
        this.context = context;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDescription;

        ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvDescription = view.findViewById(R.id.tvDescription);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvTitle.setText(Html.fromHtml(list.get(position).ItemName));
        // A description of "<b>About</b> 1" shows as About 1 with About in bold.
        holder.tvDescription.setText(Html.fromHtml(list.get(position).ItemDescription));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
