/*
 * Loads a language table from the asset languages-en.xml when constructed and keeps the parsed
 * LanguageBean entries in languages for the lookups below. A field equal to a single space is
 * treated as absent, and entries whose display is a single space are skipped by every lookup.
 * getTextLanguages and getVoiceLanguages turn entries into SimpleLanguageBean lists named through
 * string resources, then drop duplicate names and sort. If loading fails, languages stays null,
 * and the lookups return null, false, an empty string, an empty list or Auto detect.
 */
package com.solvonex.translator.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import com.solvonex.translator.helper.StreamUtils;
import com.solvonex.translator.model.LanguageBean;
import com.solvonex.translator.model.SimpleLanguageBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LanguageList {

    /**
     * Parsed entries, already passed through removeBlank; stays null when the asset fails to load,
     * which each lookup checks first.
     */
    private List<LanguageBean> languages;
    /**
     * Kept for getFullName, which resolves names from string resources.
     */
    private Context context;

    /**
     * Reads and parses the asset at once on the calling thread; any exception is only printed and
     * leaves languages null.
     */
    public LanguageList(Context context){

        this.context = context;
        InputStream is = null;
        try {
            AssetManager asset = context.getAssets();
            is = asset.open("languages-en.xml");
            languages = parseLanguages(is);

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Runs on success and on failure so the asset stream is released either way.
            StreamUtils.closeStream(is);
        }
    }
    /**
     * Builds one LanguageBean per language element from its child elements display, key, mshort,
     * dislanguage, mvoice, gshort and gvoice; other tags are ignored.
     */
    public List<LanguageBean> parseLanguages(InputStream is) throws IOException, XmlPullParserException{


        // Local list that shadows the field; the caller stores the result.
        List<LanguageBean> languages = null;
        LanguageBean language = null;
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(is, "UTF-8");
        int eventType = pullParser.getEventType();
        while (eventType!=XmlPullParser.END_DOCUMENT){
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    // START_DOCUMENT is the first event, so the list exists before any language
                    // element is added.
                    languages = new ArrayList<LanguageBean>();
                    break;

                    case XmlPullParser.START_TAG:
                        // A language start tag opens a fresh bean, and child values are written
                        // into whichever bean is open.
                        if(pullParser.getName().equals("language"))
                        language = new LanguageBean();
                        else if (pullParser.getName().equals("display")){
                            // Steps onto the element's text so getText returns its content; the
                            // loop's own next() then reaches the child's end tag, which the
                            // END_TAG case ignores.
                            pullParser.next();
                            // Child tags outside a language element find language null and are
                            // dropped.
                            if (language !=null){
                                language.setDisplay(pullParser.getText());
                            }
                        }else if(pullParser.getName().equals("key")){
                            pullParser.next();
                            if(language!=null){
                                language.setKey(pullParser.getText());
                            }
                        }else if(pullParser.getName().equals("mshort")){
                            pullParser.next();
                            if(language!=null){
                                language.setMshort(pullParser.getText());
                            }
                        }else if(pullParser.getName().equals("dislanguage")){
                            pullParser.next();
                            if(language!=null){
                                language.setDislanguage(pullParser.getText());
                            }
                        }else if(pullParser.getName().equals("mvoice")){
                            pullParser.next();
                            if(language!=null){
                                language.setMvoice(pullParser.getText());
                            }
                        }else if(pullParser.getName().equals("gshort")){
                            pullParser.next();
                            if(language!=null){
                                language.setGshort(pullParser.getText());
                            }
                        }else if(pullParser.getName().equals("gvoice")){
                            pullParser.next();
                            if(language!=null){
                                language.setGvoice(pullParser.getText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Closing a language element commits the bean and clears it, so child tags
                        // after it cannot overwrite a stored entry.
                        if(pullParser.getName().equals("language")){
                        if(languages!=null)
                            languages.add(language);
                        language = null;
                        }
                        break;
                        default:
                            break;
            }
            eventType = pullParser.next();
        }
        return removeBlank(languages);
    }
    /**
     * Returns a new list, empty for a null or empty input. An entry is dropped only when mshort,
     * mvoice, gshort and gvoice all equal a single space; one real code keeps it, and a null field
     * does not count as blank.
     */
    private List<LanguageBean> removeBlank(List<LanguageBean> languages){
        List<LanguageBean> result = new ArrayList<LanguageBean>();
        if(languages!=null&&languages.size()>0){
            for(LanguageBean lan:languages)
            {
                if(" ".equals(lan.getMshort())&&
                        " ".equals(lan.getMvoice())&&
                        " ".equals(lan.getGshort())&&
                        " ".equals(lan.getGvoice()))
                    continue;
                result.add(lan);
            }
        }

        return result;
    }


    /**
     * True when any visible entry has gshort equal to shorthand.
     */
    public boolean hasGoogleCode(String shorthand){
        if(languages!=null){
            for(LanguageBean lan:languages){
                if(" ".equals(lan.getDisplay()))
                    continue;
                if(lan.getGshort().equals(shorthand))
                    return true;
            }
        }

        return false;
    }
    /**
     * Same check as hasGoogleCode, made against mshort.
     */
    public boolean hasMicrosoftCode(String shorthand){

        if(languages!=null){
            for(LanguageBean lan:languages){
                if(" ".equals(lan.getDisplay()))
                    continue;
                if(lan.getMshort().equals(shorthand))
                    return true;
            }
        }

        return false;
    }





    /**
     * Returns the first visible entry whose key is en_, or null.
     */
    public LanguageBean getDefaultTarget(){
        if(languages!=null)
        {
            for(LanguageBean lan:languages)
            {
                if(" ".equals(lan.getDisplay()))
                    continue;
               if("en_".equals(lan.getKey()))
                   return lan;
            }
        }
        return null;
    }
    /**
     * Same as getDefaultTarget, made for the key zh_.
     */
    public LanguageBean getDefaultSource(){
        if(languages!=null)
        {
            for(LanguageBean lan:languages)
            {
                if(" ".equals(lan.getDisplay()))
                    continue;
                if("zh_".equals(lan.getKey()))
                    return lan;
            }
        }
        return null;
    }



    /**
     * The loop does not stop at a match, so when several visible entries share a key the last one
     * is returned.
     */
    public LanguageBean findByKey(String key){

        LanguageBean result = null;
        if(languages!=null){

            for(LanguageBean lang:languages){
                if(" ".equals(lang.getDisplay()))
                    continue;
                if(lang.getKey().equals(key)){
                    result = lang;
                }
            }

        }
        return result;
    }
    /**
     * Returns the first visible entry whose mshort or gshort equals shorthand, with mshort checked
     * first within each entry; an earlier entry with gshort x wins over a later one with mshort x.
     */
    public LanguageBean findByCode(String shorthand){
        if(languages!=null&&languages.size()>0){
            for(LanguageBean lan:languages){
                if(" ".equals(lan.getDisplay()))
                    continue;
                            if(lan.getMshort().equals(shorthand))
                                return lan;
                            if(lan.getGshort().equals(shorthand))
                                return lan;
            }
        }
        return null;
    }
    /**
     * Lists each visible entry once under its mshort, or under its gshort when mshort is a single
     * space; entries with both blank are left out. Names come from getFullName before duplicates
     * by name are removed and the rest sorted.
     */
    public List<SimpleLanguageBean> getTextLanguages(){
        List<SimpleLanguageBean> result = new ArrayList<SimpleLanguageBean>();
        if(languages!=null)
        {
            for(LanguageBean lan:languages){
                if(" ".equals(lan.getDisplay()))
                    continue;
                if(!" ".equals(lan.getMshort())){
                    SimpleLanguageBean simple = new SimpleLanguageBean();
                    simple.setShorthand(lan.getMshort());
                    simple.setFullName(this.getFullName(lan));
                    result.add(simple);
                }else if(!" ".equals(lan.getGshort())){
                    SimpleLanguageBean simple = new SimpleLanguageBean();
                    simple.setShorthand(lan.getGshort());
                    simple.setFullName(this.getFullName(lan));
                    result.add(simple);
                }
            }
        }
        return removeDuplicates(result);
    }
    /**
     * Looks up a string resource named after the entry's key in the app package; when none exists
     * getIdentifier returns 0 and getString throws Resources.NotFoundException.
     */
    public String getFullName(LanguageBean lan)
{
    String key = lan.getKey();
    int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
    return context.getResources().getString(id);
}
/**
 * Index 0, 2 or 3 searches the text list and 1 the voice list, rebuilt on each call; any other
 * index, or no shorthand equal to code, gives Auto detect.
 */
public String getDisplayName(int index,String code){
        List<SimpleLanguageBean> list = null;
    if(index==0||index==2||index==3)
    {
     list = getTextLanguages();
    }
        if(index==1)
    {
     list = getVoiceLanguages();
    }
    if(list!=null)
    {
        for(SimpleLanguageBean lan:list)
    {
        if(lan.getShorthand().equals(code)){
            return lan.getFullName();

        }

    }
    }

        return "Auto detect";
}
    /**
     * With mshort blank an entry matches on gshort and yields its gvoice; otherwise it matches
     * only on mshort and yields mvoice, falling back to gvoice. For mshort x, mvoice blank and
     * gvoice y, getVoiceCode of x returns y. No match gives an empty string.
     */
    public String getVoiceCode(String shorthand){
        if(languages!=null&&languages.size()>0)
        {
            for(LanguageBean lan:languages)
            {
                if(" ".equals(lan.getDisplay()))
                    continue;
                if(" ".equals(lan.getMshort()))
                {
                    if(lan.getGshort().equals(shorthand)&&!" ".equals(lan.getGvoice()))

                        return lan.getGvoice();
                }else{
                    if(lan.getMshort().equals(shorthand))
                    {
                        if(!" ".equals(lan.getMvoice()))
                            return lan.getMvoice();
                        if(!" ".equals(lan.getGvoice()))
                            return lan.getGvoice();

                    }

                }

            }
        }

        return "";
    }
    /**
     * Keeps the first entry of each full name and removes later ones, counting j down so removals
     * never shift indexes still to be visited; names A, B, A, A become A, B. Changes the given
     * list in place, and an empty list skips the loop.
     */
    private List<SimpleLanguageBean> removeDuplicates(List<SimpleLanguageBean> list){

        for(int i= 0;i<list.size()-1;i++)
            for(int j=list.size()-1;j>i;j--)
            {
                if(list.get(j).getFullName().equals(list.get(i).getFullName()))
                    list.remove(j);
            }
        return sortLanguages(list);
    }
    private List<SimpleLanguageBean> sortLanguages(List<SimpleLanguageBean> list)
    {

        // The order comes from SimpleLanguageBean's own comparison.
        Collections.sort(list);

        return list;
    }
    /**
     * Like getTextLanguages but driven by voices: an entry with mvoice set is listed under mshort,
     * otherwise one with gvoice set is listed under gshort.
     */
    public List<SimpleLanguageBean> getVoiceLanguages(){
        List<SimpleLanguageBean> result = new ArrayList<SimpleLanguageBean>();
        if(languages!=null&&languages.size()>0){
            for(LanguageBean lan:languages){
                if(" ".equals(lan.getDisplay()))
                    continue;
                if(!" ".equals(lan.getMvoice())){
                    SimpleLanguageBean simple = new SimpleLanguageBean();
                    simple.setShorthand(lan.getMshort());
                    simple.setFullName(this.getFullName(lan));
                    result.add(simple);
                }else if(!" ".equals(lan.getGvoice())){
                    SimpleLanguageBean simple = new SimpleLanguageBean();
                    simple.setShorthand(lan.getGshort());
                    simple.setFullName(this.getFullName(lan));
                    result.add(simple);
                }

            }

        }
        return removeDuplicates(result);

    }
    /**
     * Searches a freshly built voice list, so a name found only in the text list gives an empty
     * string.
     */
    public String findShorthand(String fullName){

        List<SimpleLanguageBean> langs = this.getVoiceLanguages();
        for(SimpleLanguageBean lan:langs)
        {
            if(lan.getFullName().equals(fullName)){
                return lan.getShorthand();
            }
        }
        return "";
    }
}
