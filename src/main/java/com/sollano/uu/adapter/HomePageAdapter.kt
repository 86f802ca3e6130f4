/*
 * Lays out a home page list as one flat RecyclerView sequence: an auto-turning banner at position
 * 0, then, for each non-empty section, a title row followed by up to six video cards. The
 * constructor trims the sections and the carousel. It also precomputes, in arrayTitle, the
 * position of every title plus the total count. getItemViewType, getTitleIndexByPos and
 * getIndexByPosFrom all use that list to map an adapter position back to a section and item.
 * Binding fills each holder and wires clicks that open a detail screen for a video, or a category
 * or recommendation screen for a section, chosen by the current genre.
 */
package com.sollano.uu.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.listener.OnItemClickListener
import com.sollano.basetools.tools.ImageUtils
import com.sollano.retrofitutils.response.GenresResponse
import com.sollano.retrofitutils.response.HomeDataList
import com.sollano.retrofitutils.response.HomeItemResponse
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.uu.CategoryActivity
import com.sollano.uu.R
import com.sollano.uu.RecommendListActivity
import com.sollano.uu.VideoDetailActivity
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.LogCat
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.LocalImageHolderView
import com.sollano.uu.widget.colorDialog.DisplayUtil

/**
 * genresResponse is the genre this page shows; its genre_id decides which screen a section title
 * click opens.
 */
class HomePageAdapter(
    private val context: Context,
    private val homeItemModel: HomeItemResponse,
    private val genresResponse: GenresResponse  //当前类别
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    private val TYPE_BANNER = 0
    private val TYPE_TITLE = 1
    private val TYPE_GRID = 2
    /**
     * Adapter-wide guard so a banner holder's pages are set only once; onCreateViewHolder clears
     * it when it makes a banner holder, and initBanner sets it.
     */
    private var isInitBanner = false
    /**
     * After init this equals the item count: the banner, plus one title and the card count for
     * each kept section.
     */
    private var childCount = 1                    //加多一条banner
    /**
     * Holds one entry per kept section with that section's title position, plus a final entry
     * equal to the item count; that last value is never a valid position, so it is never taken for
     * a title.
     */
    private var arrayTitle = ArrayList<Int>()     //标题前还有多少条数据
    /**
     * Holds the sections with null or empty card lists removed and each list cut to six; section i
     * here has its title position at arrayTitle[i].
     */
    private var arrayList = ArrayList<HomeDataList>()
    /**
     * Holds references to the model's carousel and section list; only its carousel is later
     * replaced, by a shortened copy.
     */
    private var homeData: HomeItemResponse? = HomeItemResponse()


    class HomeBannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var banner: ConvenientBanner<VideoInfoResponse>? = itemView.findViewById(R.id.banner)
    }

    class HomeCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView? = itemView.findViewById(R.id.tvHomeCategory)
        var tvMore: View? = itemView.findViewById(R.id.tvHomeMore)
    }

    class HomeGridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv: TextView? = itemView.findViewById(R.id.tvItemTitle)
        var iv: ImageView? = itemView.findViewById(R.id.ivItemGrid)
        var ivVip: TextView? = itemView.findViewById(R.id.ivVip)
        var card: View? = itemView.findViewById(R.id.homeCard)
        var tvDes: TextView? = itemView.findViewById(R.id.tvItemDes)
        var tvEpisode: TextView? = itemView.findViewById(R.id.tv_episode)
    }

    /**
     * homeItemModel.data must be non-null, or the !! on the copy below throws.
     */
    init {
        homeData?.carousel = homeItemModel.carousel
        homeData?.data = homeItemModel.data

        /**
         * 将数据先copy到arrayList中
         * 修改了数据：
         * 1）删除了空数据或者没有电影列表的数据
         * 2）针对有数据的情况，数据往后只取了6条
         */
        arrayList.addAll(homeData?.data!!)

        // Filtering into a separate list first means arrayList is not modified while it is being
        // iterated.
        arrayList.filter { it.data == null || it.data!!.isEmpty() }
            .forEach {
                arrayList.remove(it)
            }

        // Each section object is shared with homeItemModel.data, so the shortened list replaces it
        // there too; the !! holds because null and empty lists were removed above.
        arrayList.forEach { it.data = ArrayList(it.data!!.take(6)) }
        // A null or empty carousel is left unchanged; otherwise only its first six items are kept,
        // in a new list.
        homeData?.carousel?.let {
            if (it.isNotEmpty()) {
                homeData?.carousel = ArrayList(it.take(6))
            }
        }

        //计算所有数据的长度，以及每个标题的位置
        arrayTitle.add(childCount)
        // Trace: sections of 6 and 4 cards give arrayTitle [1, 8, 13] and childCount 13, so
        // position 1 is the first title, 2 to 7 are its cards, 8 is the second title, and 9 to 12
        // are its cards.
        for (i in arrayList.indices) {
            childCount++ //加上这一条标题
            arrayList[i].data?.run {
                childCount += this.size
            }
            arrayTitle.add(childCount)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passing the view type through getItemViewType returns 0, 1 and 2 unchanged. Position 1
        // is always the first title, and once empty sections are removed every later title sits
        // at 3 or beyond.
        return when (getItemViewType(viewType)) {
            TYPE_BANNER -> {
                // A fresh banner holder has no pages yet, so the flag is cleared and initBanner
                // sets them on the next bind.
                isInitBanner = false
                return HomeBannerViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_home_page_banner, null)
                )
            }
            TYPE_TITLE -> {
                HomeCategoryViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_home_item_title, null)
                )
            }
            else -> {
                HomeGridViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_home_page_grid, null)
                )
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_BANNER -> {
                (viewHolder as HomeBannerViewHolder).run {
                    val images = homeData?.carousel!!
                    // 2500 is the auto-turn interval handed to startTurning; a click passes the
                    // page index, which selects the carousel item to open.
                    initBanner(banner!!, images, 2500, object : OnItemClickListener {
                        override fun onItemClick(position: Int) {
                            intentToDetail(homeData?.carousel!![position])
                        }
                    })
                }
            }
            TYPE_TITLE -> {
                // Maps the title position to its section index; for example, position 8 with
                // arrayTitle [1, 8, 13] gives section 1. The same index is passed on as pos to the
                // recommendation screen.
                val titleIndex = getTitleIndexByPos(position)
                val dataResponse = arrayList.get(titleIndex)
                (viewHolder as HomeCategoryViewHolder).run {
                    tvTitle?.text = dataResponse.name
                    viewHolder.itemView.setOnClickListener {
                        intentToCategory(titleIndex, dataResponse)
                    }
                    tvMore?.setOnClickListener {
                        intentToCategory(titleIndex, dataResponse)
                    }
                }
            }
            else -> {
                // Finds the section whose title comes before this card; the early return only
                // fires for positions below the first title, which getItemViewType never reports
                // as cards.
                val indexByPosFrom = getIndexByPosFrom(position)
                if (indexByPosFrom < 0) return
                // Gives the offset within the section, counted from the slot after its title:
                // position 10 with arrayTitle [1, 8, 13] is in section 1, at index 10 - 9 = 1.
                val index = position - (arrayTitle[indexByPosFrom] + 1)
                val listData = arrayList[indexByPosFrom].data
                val videoInfo = listData!![index]
                (viewHolder as HomeGridViewHolder).run {

                    ToolUtils.setVideoTag(ivVip!!, videoInfo.pay, videoInfo.attributes)

                    // When genre_id is 3, the label shows the score in one color; otherwise it
                    // shows the update progress in another. An empty value hides the label.
                    if (videoInfo.genre_id == 3) {
                        if (!TextUtils.isEmpty(videoInfo.score)) {
                            tvEpisode?.setTextColor(context.resources.getColor(R.color.cFF7800))
                            tvEpisode?.visibility = View.VISIBLE
                            tvEpisode?.text = videoInfo.score
                        } else {
                            tvEpisode?.visibility = View.GONE
                        }
                    } else {
                        if (!TextUtils.isEmpty(videoInfo.update_progress)) {
                            tvEpisode?.setTextColor(context.resources.getColor(R.color.cf1f1f1))
                            tvEpisode?.visibility = View.VISIBLE
                            tvEpisode?.text = videoInfo.update_progress
                        } else {
                            tvEpisode?.visibility = View.GONE
                        }
                    }

                    // Falls back to the description when there is no subtitle.
                    if (TextUtils.isEmpty(videoInfo.subtitle)) {
                        tvDes?.text = videoInfo.description
                    } else {
                        tvDes?.text = videoInfo.subtitle
                    }
                    ImageUtils.load(videoInfo.landscape_poster_s, iv)
                    tv?.text = videoInfo.name

                    card?.setOnClickListener {
                        intentToDetail(videoInfo)
                    }
                    val dp2px = DisplayUtil.dp2px(context, 1.5f)
                    // Even-index cards get 1.5 dp of padding on the right and odd-index cards 1.5
                    // dp on the left; the index is counted within the section, so each section
                    // starts again at 0.
                    if (index % 2 == 0) {
                        viewHolder.itemView.setPadding(0, 0, dp2px, 0)
                    } else {
                        viewHolder.itemView.setPadding(dp2px, 0, 0, 0)
                    }
                }
            }
        }
    }


    private fun intentToDetail(videoInfo: VideoInfoResponse) {
        val intent = Intent(context, VideoDetailActivity::class.java)
        intent.putExtra(Constants.INTENT_KEY_TO_VIDEODETAIL, videoInfo.id)
        context.startActivity(intent)
    }

    private fun intentToCategory(pos: Int, dataResponse: HomeDataList) {
        LogCat.e("home...click...${pos}")
        // A genre_id of 1 opens the single section by its id and name. Any other genre opens the
        // recommendation list with every kept section, already cut to six cards, with pos marking
        // the clicked one.
        if (genresResponse.genre_id == 1) {
            val intent = Intent(context, CategoryActivity::class.java)
            intent.putExtra("id", dataResponse.id)
            intent.putExtra("title", dataResponse.name)
            context.startActivity(intent)
        } else {
            val intent = Intent(context, RecommendListActivity::class.java)
            intent.putExtra("title", genresResponse.name)
            intent.putExtra("data", arrayList)
            intent.putExtra("pos", pos)
            intent.putExtra("id", genresResponse.id)
            context.startActivity(intent)
        }
    }

    /**
     * Fixed at construction, since arrayList and arrayTitle are not changed after init.
     */
    override fun getItemCount(): Int {
        return childCount
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) return TYPE_BANNER
        // Uses a linear scan over arrayTitle, which has one entry per section plus one.
        return if (arrayTitle.any { position == it }) TYPE_TITLE else TYPE_GRID
    }


    /**
     * Stops the banner's auto-turning when it leaves the window; initBanner starts it again on the
     * next bind.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is HomeBannerViewHolder) {
            holder.banner?.stopTurning()
        }
    }


    /**
     * Returns the section whose title sits exactly at position, or 0 when none does.
     */
    private fun getTitleIndexByPos(position: Int): Int {
        for (i in arrayTitle.indices) {
            val value = arrayTitle[i]
            if (position == value) {
                return i
            }
        }
        return 0
    }

    /**
     * Returns one less than the index of the first arrayTitle entry above position, which is the
     * section holding that card; positions at or past the final entry fall back to 0.
     */
    private fun getIndexByPosFrom(position: Int): Int {
        for (i in arrayTitle.indices) {
            if (position < arrayTitle[i]) {
                return i - 1
            }
        }
        return 0
    }

    /**
     * Sets the pages, the two indicator drawables, the right-aligned indicator and the click
     * listener only while isInitBanner is false, so rebinding the same holder keeps its pages. It
     * then starts turning, with turningDuration as the interval, unless the banner is already
     * turning.
     */
    private fun initBanner(
        banner: ConvenientBanner<VideoInfoResponse>,
        images: ArrayList<VideoInfoResponse>,
        turningDuration: Long,
        onItemClickListener: OnItemClickListener
    ) {
        if (!isInitBanner) {
            isInitBanner = true
            banner.setPages(object : CBViewHolderCreator {
                override fun createHolder(itemView: View): LocalImageHolderView {
                    return LocalImageHolderView(itemView)
                }

                override fun getLayoutId(): Int {
                    return R.layout.item_banner
                }
            }, images)
                .setPageIndicator(intArrayOf(R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused))
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT)
                .setOnItemClickListener(onItemClickListener)
        }
        if (!banner.isTurning()) {  //开始自动翻页
            banner.startTurning(turningDuration)
        }
    }
}
