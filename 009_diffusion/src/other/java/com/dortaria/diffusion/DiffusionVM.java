package com.dortaria.diffusion;

import com.dortaria.diffusion.properties.DiffusionProperties;

/**
 * This [intended for internal usage] holds the type of the current VM and it's name.
 */
public class DiffusionVM
{
  /**
   * Type codes stored by setVMType and compared by the is...VM methods. Any other int is stored as
   * given and matches none of them.
   */
  public static final int UNKNOWN_VM = 0;                 // the Diffusion VM type
  public static final String SERVER_VM_TYPE_NAME = "Diffusion";
  public static final int SERVER_VM = 1;                 // the Diffusion VM type
  public static final String MANAGEMENT_VM_TYPE_NAME = "Management";
  public static final int MANAGEMENT_VM = 3;                 // the Diffusion VM type
  public static final String SERVER_MANAGEMENT_NAME = "Server";
  
  /**
   * The single, lazily created instance.
   */
  private static DiffusionVM theInstance = null;

  private int    theVMType;      // the VM type
  private String theVMName;      // the VM name

  private static String theVMTypeName;         // A type name of the VM
  private static ClassLoader theClassLoader;   // A classloader for finding system resources

  /**
   * The constructor. We are a singleton!
   */
  private DiffusionVM()
  {
    theVMType = UNKNOWN_VM;
    theVMName = null;
  }

  /**
   * Returns the single instance of this class.
   * 
   * @return the single instance of this class.
   */
  private static DiffusionVM instance()
  {
    // The second null check inside the lock stops a thread that waited for the lock from replacing
    // an instance another thread has just created.
    if(theInstance == null)
    {
      synchronized(DiffusionVM.class)
      {
        if(theInstance == null)
          theInstance = new DiffusionVM();
      }
    }
    return theInstance;
  }

  /**
   * Sets the type of VM we are running in.
   * 
   * @param vmType the type of VM we are running in
   *                (UNKNOWN_VM, SERVER_VM or MANAGEMENT_VM)
   */
  public static void setVMType(int vmType)
  {
    instance().setVMTypeImpl(vmType);
  }
  
  private void setVMTypeImpl(int vmType)
  {
    theVMType = vmType;
    // Only SERVER_VM and MANAGEMENT_VM set the shared type name. Any other value, including
    // UNKNOWN_VM, leaves the previous name unchanged.
    switch(vmType)
    {
      case SERVER_VM  : theVMTypeName = SERVER_VM_TYPE_NAME;
      break;
                      
      case MANAGEMENT_VM : theVMTypeName = MANAGEMENT_VM_TYPE_NAME;
      break;
    }
  }

  /**
   * Returns the type of the VM the caller is running in.
   * 
   * @return the type of the VM the caller is running in
   */
  public static int getVMType()
  {
    return instance().getVMTypeImpl();
  }
  
  private int getVMTypeImpl()
  {
    return theVMType;
  }
  
  public static boolean isManagementVM()
  {
    return getVMType()==MANAGEMENT_VM;
  }
  
  public static boolean isServerVM()
  {
    return getVMType()==SERVER_VM;
  }

  public static boolean isUnknownVM()
  {
    return getVMType()==UNKNOWN_VM;
  }

  public static String getVMName()
  {
    return instance().getVMNameImpl();
  }
  
  /**
   * @return the VM name.
   */
  private String getVMNameImpl()
  {
    // If we don't have a name, get it from DiffusionProperties
    if(theVMName == null)
    {
      synchronized(this)
      {
        // The server name is fetched once and then cached. If DiffusionProperties returns null,
        // the lookup is repeated on the next call.
        if(theVMName == null)
        {
          theVMName = DiffusionProperties.getServerName();
        }
      }
    }
    
    return theVMName;
  }
  
  public static String getVMTypeName()
  {
    // Falls back to "API" while no server or management type has been set.
    if(theVMTypeName == null)
      theVMTypeName = "API";
    return theVMTypeName;
  }
  
  /**
   * Sets the class loader that is used in finding properties etc.
   * 
   * @param loader the classloader.
   */
  public static void setClassLoader(ClassLoader loader)
  {
    theClassLoader = loader;
  }
  
  /**
   * @return the classloader for finding system resources etc.
   */
  public static ClassLoader getClassLoader()
  {
    return theClassLoader;
  }
}
