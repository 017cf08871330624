package com.jallemex.constructioncostmanager.configuration;

/**
 * Root folder names in Firebase Storage; renaming one separates it from already stored files.
 */
public class Firebase
{


    /**
     * Firebase Storage Root Image Position
     */
    public final static String STORAGE_ROOT_IMAGE_POSITION = "imagesPosition";


    /**
     * Firebase Storage Root Image Property
     */
    public final static String STORAGE_ROOT_IMAGE_PROPERTY = "imagesProperty";



}
