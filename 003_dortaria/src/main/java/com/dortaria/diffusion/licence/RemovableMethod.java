/*
 * Records a container method and a target method, each as a class name plus a method name, with
 * class names in slash-separated form. The licence parser adds one entry that maps the
 * controller's start method to LicenceUtils.stop.
 */
package com.dortaria.diffusion.licence;

/**
 * Names a container method and a target method, with class names
 * in slash-separated form.
  */
public class RemovableMethod
{
    private String containerClassName;
    private String containerMethodName;
    private String targetClassName;
    private String targetMethodName;
        
    /**
     * Leaves every field null; the setters fill them in one by one.
     */
    public RemovableMethod()
    {
        // Nothing required
    }
    
    /**
     * Dots in the class names become slashes, so "a.b.C" is stored as "a/b/C". replaceAll takes a
     * regex, hence the escaped dot. The setters store names unchanged.
     */
    RemovableMethod(final String containerClass,
                    final String containerMethodName,
                    final String targetClass,
                    final String targetMethodName) {
        this.containerClassName = containerClass.replaceAll("\\.", "/");
        this.containerMethodName = containerMethodName;
        this.targetClassName = targetClass.replaceAll("\\.", "/");
        this.targetMethodName = targetMethodName;
    }

    public void setContainerClassName(final String containerClassName)
    {
        this.containerClassName = containerClassName;
    }

    public void setContainerMethodName(final String containerMethodName)
    {
        this.containerMethodName = containerMethodName;
    }

    public void setTargetClassName(final String targetClassName)
    {
        this.targetClassName = targetClassName;
    }

    public void setTargetMethodName(final String targetMethodName)
    {
        this.targetMethodName = targetMethodName;
    }

    public String getContainerClassName(){
        return containerClassName;
    }
    public String getContainerMethodName(){
        return containerMethodName;
    }
    public String getTargetClassName(){
        return targetClassName;
    }
    public String getTargetMethodName(){
        return targetMethodName;
    }
    
    /**
     * Formats as container.method [target.method], e.g.
     * "com/dortaria/diffusion/DiffusionController.start
     * [com/dortaria/diffusion/licence/LicenceUtils.stop]" for the entry the licence parser builds.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(containerClassName);
        sb.append(".").append(containerMethodName);
        sb.append(" [").append(targetClassName);
        sb.append(".").append(targetMethodName).append("]");
        return sb.toString();
    }
}
