/*
 * Shows the shop: a toolbar with back navigation and an AutoScrollViewPager whose pages are the
 * four shop images supplied by CustomPagerAdapter. The pager asks the adapter for page views as it
 * needs them and hands them back through destroyItem. ZoomOutPageTransformer holds a zoom-and-fade
 * transition that shrinks and fades pages as they move away from the centre.
 */
package com.solvora.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.widgets.AutoScrollViewPager;

public class Shop extends AppCompatActivity {

    AutoScrollViewPager viewPager;
    int headerImages[] ;
    CustomPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);
        getSupportActionBar().setTitle(getString(R.string.tw_solvora_play));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);// show back button
        getSupportActionBar().setHomeButtonEnabled(true);

        viewPager = (AutoScrollViewPager) findViewById(R.id.id_vp_favourites);
        headerImages=this.getResources().getIntArray(R.array.shopHeaders);
        pagerAdapter = new CustomPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:{
                // app icon in action bar clicked; goto parent activity.
                finish();
            }break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * position is the page's offset from the centre in page widths: 0 is centred, -1 and 1 are one
     * full page to the left or right.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Each margin is half the space freed by shrinking; for example at position 0.1
                // the scale is 0.9, horzMargin is 5% of the page width and alpha is 0.5 + (0.05 /
                // 0.15) * 0.5, about 0.67. From an offset of 0.15 onward the scale stays at 0.85
                // and the alpha at 0.5.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Shifts the shrunk page toward the centre by horzMargin less half of vertMargin,
                // partly closing the gap that scaling leaves beside it.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
    /**
     * Static, so it holds no activity; the inflater comes from SolvoraApplication.context. The pages
     * are the four shop drawables in fixed order.
     */
    private static class CustomPagerAdapter extends PagerAdapter {


        /**
         * Drawable resource ids, one per page; the array length is the page count.
         */
        private int shopImages[];

        public CustomPagerAdapter() {
            shopImages = new int[4];
            shopImages[0] = R.drawable.shop_1;
            shopImages[1] = R.drawable.shop_2;
            shopImages[2] = R.drawable.shop_3;
            shopImages[3] = R.drawable.shop_4;
        }

        @Override
        public int getCount() {
            return shopImages.length;
        }

        /**
         * Inflates the page, sets this position's drawable as its background, adds the view to the
         * pager and returns the view itself as the page key, which isViewFromObject compares by
         * identity.
         */
        @Override
        public Object instantiateItem(View view, int position) {

            LayoutInflater mLayoutInflater = (LayoutInflater) SolvoraApplication.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = mLayoutInflater.inflate(R.layout.view_tour_image, null, false);

            ImageView imageView = (ImageView)itemView.findViewById(R.id.tourimage);
            ViewPager vp = (ViewPager) view;
            imageView.setBackgroundResource(shopImages[position]);
            vp.addView(itemView, 0);
            return itemView;
        }
        /**
         * Removes the view that instantiateItem returned, since that view is also the page key.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }
    }
}
