/*
 * Supplies the bookshelf pager with four full-width pages, one section view per page index.
 * instantiateItem first looks among the container's children for a section view with the same
 * index and returns it, so a section is never attached twice. Otherwise it builds the section,
 * initialises its rows and then attaches it. The view itself is the page key, so isViewFromObject
 * compares by identity and destroyItem removes that view.
 */
package com.dorvotro.view.bookshelf;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class MyBookshelfSectionAdapter extends PagerAdapter
{
    private final MyBookshelfTabSubview mTabSubview;

    public MyBookshelfSectionAdapter(MyBookshelfTabSubview tabSubview)
    {
        mTabSubview = tabSubview;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View)object);
    }

    /**
     * Scans only direct children of the container and skips any child that is not a section view.
     * Returns null when no section has that index.
     */
    private static MyBookshelfSectionView getExistingChild(ViewGroup container, int sectionIndex)
    {
        for (int childIndex = 0; childIndex < container.getChildCount(); ++childIndex)
        {
            final View child = container.getChildAt(childIndex);

            if (child instanceof MyBookshelfSectionView)
            {
                MyBookshelfSectionView sectionView = (MyBookshelfSectionView)child;

                if (sectionIndex == sectionView.sectionIndex())
                {
                    return sectionView;
                }
            }
        }

        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int sectionIndex)
    {
        // ensure each section is only ever attached once
        final MyBookshelfSectionView existingChild = getExistingChild(container, sectionIndex);

        if (existingChild != null)
        {
            return existingChild;
        }

        final MyBookshelfSectionView newSection = new MyBookshelfSectionView(mTabSubview, sectionIndex);
        newSection.initRows();
        container.addView(newSection);

        return newSection;
    }

    @Override
    public int getCount()
    {
        return 4;
    }

    @Override
    public float getPageWidth(int __unused)
    {
        return 1f;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
