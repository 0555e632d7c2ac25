/*
 * Binds a fixed list of stories to rows whose item_row layout root must be a TextView, or the cast
 * in onCreateViewHolder fails. Each bind sets a new click listener that captures that position's
 * item, so a recycled row opens the story it shows now, not the one it showed before. An empty
 * list yields no rows.
 */
package util

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tj.yoqubjon.sarguzashti_p.Main2Activity
import tj.yoqubjon.sarguzashti_p.R

/**
 * Shows each story's title. A tap opens the story in Main2Activity with extras "title" and "text".
 */
class ItemAdapter(private val items: List<Item>, private val context: Context) :
    RecyclerView.Adapter<ItemAdapter.ViewHolder>() {

    class ViewHolder(val titleView: TextView) : RecyclerView.ViewHolder(titleView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_row, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.titleView.text = item.title
        holder.titleView.setOnClickListener {
            context.startActivity(
                Intent(context, Main2Activity::class.java)
                    .putExtra("title", item.title)
                    .putExtra("text", item.text)
            )
        }
    }

    override fun getItemCount() = items.size
}
