/*
 * Drives one full app start through AppStart, waits a further fixed spell, then prints the intents
 * on the route, the class and title of the screen reached, and every visible text. Texts come from
 * classic TextViews and also from the semantics tree of any Compose root, so both kinds of screen
 * are covered. The decor view is then drawn into a bitmap and written as a PNG. The tv variant
 * only changes the resource qualifiers, so one show path serves both devices.
 */
package com.jalrafen.audiobible;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): runs the app from its launcher intent, as a phone or as a TV, lets startup
 * finish, then prints the route and the visible texts of the screen the app opens and saves a
 * screenshot of it under app/target/. It clicks nothing. Not part of the test run:
 *     mvn -B test -Dtest='StartApp#phone'      or      mvn -B test -Dtest='StartApp#tv'
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void phone() throws IOException
    {
        show("phone");
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tv() throws IOException
    {
        show("tv");
    }

    private static void show(String device) throws IOException
    {
        AppStart start = AppStart.start(60000);
        // The condition is never met, so this always runs the whole 3000 ms and gives work posted
        // after the start more time to run; its false result is ignored.
        AppStart.runUntil(() -> false, 3000);
        Activity screen = start.screen;
        System.out.println("== start (" + device + "), server " + AppTestRunner.serverUrl());
        for (android.content.Intent intent : start.route)
            System.out.println("  route: " + intent);
        System.out.println("== screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
        List<String> texts = new ArrayList<>();
        visibleTexts(screen.getWindow().getDecorView(), texts);
        for (String text : texts)
            System.out.println("  text: " + text);
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and a zero width or height would make
        // createBitmap throw, so the screen must have been laid out by now.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so where the PNG lands depends on the
        // directory the build runs the tests from.
        File png = new File("target/start-" + device + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
        System.out.println("== crashes: " + AppTestRunner.crashes);
    }

    private static void visibleTexts(View view, List<String> texts)
    {
        // isShown also checks every ancestor's visibility, so a hidden subtree is skipped whole,
        // its descendants included.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        // Compose content lives inside a single Android view, so its texts come from that view's
        // unmerged semantics tree rather than from child views.
        if (view instanceof RootForTest)
            composeTexts(((RootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), texts);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void composeTexts(SemanticsNode node, List<String> texts)
    {
        // A node without a Text property yields null and adds nothing; a node with several text
        // parts adds each part in order.
        List<AnnotatedString> text = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        if (text != null)
            for (AnnotatedString s : text)
                texts.add(s.getText());
        for (SemanticsNode child : node.getChildren())
            composeTexts(child, texts);
    }
}
