/*
 * Builds the HTML for the "demolist" tag by walking every publisher the manager returns and
 * collecting its launchers whose category is "demo", each marked with whether its publisher has
 * started. The list is then optionally reordered by the comma-separated "order" property and
 * rendered as one block per enabled launcher; any other tag yields an empty string.
 */
package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.api.internal.config.PublisherConfigImpl;
import com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.publisher.PublisherManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DemoController extends Publisher {
	
	private static String CATEGORY = "demo";
	
	/**
	 * Holds a launcher, its display name and whether the owning publisher was started when the
	 * page was rendered.
	 */
	private static class PublisherLauncherConfigBean {
		
		private final String name;
		private final PublisherLauncherConfig launcher;
		private final boolean enabled;
		
		public PublisherLauncherConfigBean(String name, PublisherLauncherConfig launcher, boolean enabled) {
			this.name = name;
			this.launcher = launcher;
			this.enabled = enabled;
		}

		public String getName() {
			return name;
		}

		public PublisherLauncherConfig getLauncher() {
			return launcher;
		}

		public boolean isEnabled() {
			return enabled;
		}
		
	}

	@Override
	public String processHTMLTag(String tagID, HTTPRequest details) {
		
		if(tagID.equals("demolist")){
			// Build list of installed demo launchers
			List<PublisherLauncherConfigBean> installed = new ArrayList<PublisherLauncherConfigBean>();
			
			List<BasePublisher> publishers = PublisherManager.getPublishers();
			for(BasePublisher publisher : publishers){
				// Launchers of stopped publishers are still collected, but buildOutput skips them
				// because this flag is false.
				boolean enabled = true;
				if (!((Publisher)publisher).isStarted()) {
				 enabled = false;
				}
				
				PublisherConfigImpl config = (PublisherConfigImpl)PublisherManager.getPublisherConfigByName(publisher.getPublisherName());
				List<PublisherLauncherConfig> launchers = config.getLaunchers();
				for(PublisherLauncherConfig launch : launchers){
					// The null check comes first because a launcher may have no category.
					if(launch.getCategory() != null && launch.getCategory().equals(CATEGORY)){
						PublisherLauncherConfigBean launchBean = new PublisherLauncherConfigBean(launch.getName(), launch, enabled);
						installed.add(launchBean);
					}
				}
			}
			
			// Reorder according to the property 'order'
			String order = getProperty("order");
			if(order != null){
				installed = reorder(order, installed);
			}
			
			// HTML Builder 
			if(installed.size() == 0){
				return "<h2>No demos installed</h2>";
			}
			
			StringBuilder builder = new StringBuilder();
			
			builder.append(buildOutput(installed));
		
			return builder.toString();
		}
		
		return "";
	}
	
	private String buildOutput(List<PublisherLauncherConfigBean> launchBeans) {
		StringBuilder builder = new StringBuilder();
		
		for(PublisherLauncherConfigBean bean: launchBeans){
			if(bean.isEnabled()){
			builder.append("<div class=\"clearfix\">");
				builder.append("<h2>" + bean.getName() + "</h2>");
				String url = bean.getLauncher().getURL();
				String description = bean.getLauncher().getDescription();
				// A missing description still renders, as an empty paragraph.
				if (description == null) description = "";
				builder.append("<p>" + description + "</p>");
				builder.append("<a href=\"" + url + "\" class=\"button span2 pull-right\" target=\"_blank\">View demo</a>");
			builder.append("</div>");
			}
		}
		return builder.toString();
	}

	/**
	 * Puts names listed in order first, in listed order, and keeps the rest in their original
	 * order; for example, order " b ,a" on [a, b, c] gives [b, a, c].
	 */
	private List<PublisherLauncherConfigBean> reorder(String order, List<PublisherLauncherConfigBean> list) {
		List<PublisherLauncherConfigBean> unsorted = new ArrayList<PublisherLauncherConfigBean>(list);
		List<PublisherLauncherConfigBean> sorted = new ArrayList<PublisherLauncherConfigBean>();
		HashMap<String, PublisherLauncherConfigBean> launchMap = new HashMap<String, PublisherLauncherConfigBean>(); 
		
		for(PublisherLauncherConfigBean bean : unsorted){
			// Keys are trimmed names; if two beans share a name, the later one replaces the
			// earlier in the map, so only it can be moved forward.
			launchMap.put(bean.getName().trim(), bean);
		}
		
		String[] split = order.split(",");
		for(String name : split){
			PublisherLauncherConfigBean bean = launchMap.get(name.trim());
			if(bean != null){
				sorted.add(bean);
				// The bean class does not override equals, so this removes that same instance from
				// the leftovers.
				unsorted.remove(bean);
			}
		}
		
		// Beans not named in order are appended after the listed ones.
		sorted.addAll(unsorted);
		return sorted;
	}

}
