/*
 * Deprecated holder class for empty nested annotation types, none of which declares any members.
 */
package jdk.constants;

@Deprecated
public final class JdkConstants
{

    private JdkConstants()
    {
        // Throwing here also stops instantiation through reflection, where the private modifier
        // alone can be bypassed.
        throw new AssertionError( "JdkConstants should not be instantiated" );
    }

    /**
     * Declared without Retention or Target, so these default to class-file retention and can mark
     * most kinds of declarations.
     */
    public @interface Justification
    {
    }

    public @interface Option
    {
    }

    public @interface Direction
    {
    }

    public @interface Navigation
    {
    }

    public @interface Rotation
    {
    }

    public @interface TextSuperscript
    {
    }

    public @interface RunDirection
    {
    }

    public @interface TextTransformRotation
    {
    }

    public @interface ComponentOrientation
    {
    }

    public @interface TypeFormat
    {
    }

    public @interface Cursor2
    {
    }

    public @interface Layout
    {
    }

    public @interface Scope
    {
    }

    public @interface BufferStatus
    {
    }

    public @interface Mode
    {
    }

    public @interface Interpolation
    {
    }

    public @interface Shape
    {
    }
}
