/*
 * Builds the start screen's list from the activities that the app's own package declares, leaving
 * this screen out, and opens the tapped one by its class name. The screens field and the local
 * titles list are filled together in onCreate, so each list position names the same activity in
 * both; this runs after the base onCreate has set the layout and toolbar.
 */
package net.mivorio.dev546104.app954999;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists every other screen of the app by its title and opens the one tapped.
 */
public class Launcher000 extends MivorioActivity
{
    /**
     * Shared by every instance; isParentReachable asks it whether the first entry of
     * activity_000_classes names a screen other than this one.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Class names of the listed activities; entry i belongs to the title at row i of the adapter.
     */
    final List<String> screens = new ArrayList<String>();

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Launcher";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.launcher_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        List<String> titles = new ArrayList<String>();
        try
        {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities)
            {
                // Only the activity whose name equals this object's runtime class is skipped.
                if (!info.name.equals(getClass().getName()))
                {
                    screens.add(info.name);
                    titles.add(info.loadLabel(getPackageManager()).toString());
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Looking up the running app's own package; a failure is rethrown unchecked and ends
            // onCreate.
            throw new IllegalStateException(e);
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent();
                // The tapped row's position picks the class name, because screens and titles were
                // filled in step.
                intent.setClassName(Launcher000.this, screens.get(position));
                startActivity(intent);
            }
        });
    }
}
