package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.logs.I18nUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task responsible for detecting the deployment and undeployment of dar bundles from the deployment directory.
 */
public final class DeploymentMonitor implements RunnableTask {

  /**
   * Maps each dar file to the names of the publishers it deployed. Its key set is what counts as
   * deployed: a key is never deployed again while present.
   */
  private final Hashtable<File, List<String>> theDeployedMap = new Hashtable<File, List<String>>();
  /**
   * The file's lastModified taken just after deployment. A later timestamp on the same file is
   * treated as a replacement.
   */
  private final Hashtable<File, Long> theDeployedTime = new Hashtable<File, Long>();
  /**
   * Dars that could not be fully undeployed. Nothing here ever clears this set, so a dar in it is
   * neither undeployed nor redeployed again.
   */
  private final Set<File> theUnremoveableSet = new HashSet<File>();
  private final File theDeployDir;

  private static final Logger LOG =
    LoggerFactory.getLogger(DeploymentMonitor.class);

  /**
   * Constructor.
   *
   * @param directory the directory to monitor.
   */
  public DeploymentMonitor(String directory) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Created deployment monitor.");
    }
    theDeployDir = new File(directory);
    if (LOG.isTraceEnabled()) {
      LOG.trace("Will look for deployment files in {}.", theDeployDir.getAbsolutePath());
    }
  }

  /* (non-Javadoc)
   * @see Runnable#run()
   */
  public void run() {
    /*
     * First check to see if previously deployed files have been removed or updated.
     */
    Set<File> undeployedDars = new HashSet<File>();
    // Entries are only collected in this loop and removed in the next. Removing from a Hashtable
    // while iterating its key set would make the iterator throw ConcurrentModificationException.
    for (File dar : theDeployedMap.keySet()) {
      if (!theUnremoveableSet.contains(dar)) {
        boolean undeployed = false;
        if (!dar.exists()) {
          undeployed = undeployDar(dar);
        }
        else if (dar.lastModified() > theDeployedTime.get(dar)) {
          undeployed = undeployDar(dar);
        }
        if (undeployed) {
          undeployedDars.add(dar);
        }
      }
    }
    for (File dar : undeployedDars) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("DeploymentMonitor: Undeploying dar file: {}.", dar.getName());
      }
      removeDeployedFile(dar);
    }

    // With no deploy directory, a run only undeploys and never deploys.
    if (theDeployDir.exists() && theDeployDir.isDirectory()) {
      /*
       * Now check for newly added files.
       */
      File[] darFiles = theDeployDir.listFiles(new FileFilter() {
        public boolean accept(File pathname) {
          if (pathname.isFile() && pathname.getName().endsWith(".dar")) {
            return true;
          }
          return false;
        }
      });

      // listFiles returns null on an I/O error, so that run adds nothing.
      if (darFiles != null) {
        for (File dar : darFiles) {
          if (!theDeployedMap.keySet().contains(dar)) {
            if (LOG.isTraceEnabled()) {
              LOG.trace("DeploymentMonitor: Deploying dar file: {}.", dar.getName());
            }
            List<String> publisherNames = PublisherManager.deploy(dar);
            // A null result is recorded as an empty list so that the dar is not retried on every
            // run. An empty list later undeploys as success.
            if (publisherNames == null) {
              publisherNames = new ArrayList<String>();
            }
            this.addDeployedFile(dar, publisherNames);
          }
        }
      }
    }
  }

  /**
   * Inserts a dar file into the map along with the last modified date of the file.
   *
   * @param dar the dar file
   * @param publisherList the list of publishers deployed by the file
   */
  private void addDeployedFile(File dar, List<String> publisherList) {
    theDeployedMap.put(dar, publisherList);
    // A file deleted since deployment reads as 0 here.
    theDeployedTime.put(dar, dar.lastModified());
  }

  /**
   * Removes a dar file at the specified key from the map.
   *
   * @param dar the dar file to remove
   */
  private void removeDeployedFile(File dar) {
    theDeployedMap.remove(dar);
    theDeployedTime.remove(dar);
  }

  /**
   * Undeploys the publishers deployed by a dar file.
   *
   * @param dar the dar file to undeploy
   * @return {@code true} if the deployment was successfully removed
   */
  private boolean undeployDar(File dar) {
    // Stoppability is checked for every publisher before any is undeployed, so an unstoppable dar
    // is left fully deployed.
    List<String> publisherNames = theDeployedMap.get(dar);
    List<String> remainingPublisherNames = new ArrayList<String>();
    for (String name : publisherNames) {
      if (!PublisherManager.isStoppable(name)) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(I18nUtils.getText("PUBLISHER_UNSTOPPABLE"), dar.getName());
        }
        theUnremoveableSet.add(dar);
        return false;
      }
    }
    for (String name : publisherNames) {
      if (!PublisherManager.undeploy(name)) {
        remainingPublisherNames.add(name);
      }
    }
    if (remainingPublisherNames.size() == 0) {
      return true;
    }
    // Only the names that failed to undeploy are kept. The map then lists what is still deployed.
    theDeployedMap.put(dar, remainingPublisherNames);
    theUnremoveableSet.add(dar);
    StringBuilder builder = new StringBuilder();
    for (String name : remainingPublisherNames) {
      builder.append("  ");
      builder.append(name);
      builder.append("\n");
    }
    if (LOG.isWarnEnabled()) {
      LOG.warn(I18nUtils.getText("PUBLISHER_NOT_UNDEPLOYED_DAR"), dar.getName(), builder);
    }
    return false;
  }
}
