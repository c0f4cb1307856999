/*
 * Builds the app's privacy-policy text as a single HTML string and fills in the app name. The one
 * static method joins h3 section headings, h4 subheadings and p paragraphs from string literals.
 * It then swaps each %s marker for the app_name string resource, read through the given Context.
 * No state is kept between calls: each call starts again from the same constant template and reads
 * the name anew. The caller gets markup, not plain text, so showing the result as plain text would
 * show the tags.
 */
package com.dalvetix.client;

import android.content.Context;

/**
 * Marked abstract so it cannot be created with new. Its only member is static, so it is called as
 * DynamicStrings.terms(context) and holds no per-instance or shared state.
 */
public abstract class DynamicStrings {
	
	/**
	 * Returns the privacy policy with the app name in place of every %s marker. The context must
	 * not be null, because it is used to look up R.string.app_name. The name comes from whichever
	 * resource variant that context resolves, so a localized app_name gives a localized policy.
	 * The substitution uses String.replace, which matches the literal text, not String.format, so
	 * nothing has to match the count of the eight markers. For an app_name of "Foo", "%s does not
	 * rent" becomes "Foo does not rent" and "<h4>To enhance %s website and Service</h4>" becomes
	 * "<h4>To enhance Foo website and Service</h4>".
	 */
	public static  String terms(Context context) {

		// Every piece is a string literal joined with +, so the whole template is a compile-time
		// constant that the Java compiler folds into one string. Tags are nested by convention
		// only: h3 marks sections, h4 subsections and p paragraphs, and new text should open and
		// close each tag the same way so the markup stays balanced. The curly quotes and
		// apostrophe are non-ASCII, so the compiler's source encoding must match the file's
		// encoding to keep them intact; straight quotes inside the text are written as \" escapes.
		// The app name is inserted without escaping, so a < or & in it becomes part of the markup.
		String terms = "<p>"
		    +"%s is committed to maintain the privacy of your personal information when you visit our website, " +
				"use our related services (“Services”) and/or download and use any promoted third party " +
				"applications accessible for download from the Site (“Applications”). This Privacy Policy describes " +
				"how we treat the information collected from you in connection with your use of our Site, Services and " +
				"Applications. This Privacy Policy further describes how we use and disclose information collected in " +
				"connection with providing such services to publishers of Applications. By using the Site or Services, " +
				"you are consenting to the collection, use, and sharing of information collected from you as described " +
				"below in this Privacy Policy."
			+"</p>"
			+"<h3>Collection on Information</h3>"
			+"<h4>Registration and Device Syncing</h4>"
			+"<p>"
			 +"You can register either using you email or Facebook. Depending on how you choose to register, we may " +
                "collect and store your email address and/or Facebook access token. We also link your email address or " +
                "Facebook access token to a unique identifier that we associate with your mobile device. When you " +
                "register with us and sign in to our services, you are not anonymous to us."
            +"</p>"
			+"<h4>Device-Specific Information</h4>"
			+"<p>"
                 +"When you interact with one of our Application, we may collect the following information, " +
                   "including, but not limited to: an unique identification number, platform type and version, hardware and processor type, screen resolution, session length, MAC address, country and IP address." 
            +"</p>"
            +"<h4>Information Obtained from Linked Social Networking Sites</h4>"
            + "<p>"
            
                 +"When you register using Facebook, you allow us to access certain information from your profile. " +
                   "We can access following information, including, but not limited to: your user name, " +
                   "your Facebook User ID number, your profile picture URL, your list of friends, your gender, " +
                   "your birthday or age, your physical location and the location of your device, your occupation " +
                   "and education, your interests and group affiliations, your posts and email addresses and " +
                   "other contact information that is associated with your profile."
                   
                +"</p>"
                
                + "<p>"
                 +"%s may store and combine information that we access about you through linked social networks with " +
                    "the unique identifier that we associate with your mobile device, as well as other information " +
                    "that we collect about you or your use of our products and services." 
                +"</p>"
                
            +"<h4>App Usage Information</h4>"
            
            + "<p>"
                 +"We may collect information about your use of an Application, including the date and number of times " +
                    "that you launched an particular Application, the pages that you viewed, " +
                    "and any third-party apps that you selected for installation. We also collect information about " +
                    "the session ID, user ID, total play time, and session length." 
            +"</p>"
            +"<h4>Third Party Tools</h4>"
            
            +"<p>"
                 +"%s website and promoted Applications may also contain third-party tracking tools from our service providers," +
                     " an example of which includes Google Analytics. Such third parties may use cookies, APIs, and SDKs in our services " +
                    "to enable them to collect and analyze User information on our behalf. While a third party may have" +
                     " access to your personal information in connection with the performance of services for %s, it may not " +
                     "use such information for any purpose other than providing its services."
               +"</p>"
                

            + "<h4>Anonymous Information</h4>"
            + "<p>"
                 +"We may create anonymous information records from personal information by excluding information (such as your " +
                    "name) that make the data personally identifiable to you. %s reserves the right to use anonymous information " +
                    "for any purpose and disclose anonymous information to third parties in its sole discretion."
              + "</p>"
              + "<p>"
                 +"We may also disclose personally identifiable information to a successor acquirer or other related entity, " +
                    "in connection with a sale or transfer of some or all of our assets, " +
                    "or when we, in good faith, believe that the law requires us to do so."
                + "</p>"

			+"<h3>How We Use Your Information</h3>"
            +"<h4>To enhance %s website and Service</h4>"

            +"<p>"
                 +"We may use the information that we collect about you, including anonymous information to analyze " +
                    "request and usage patterns so that we may enhance the content of %s website and the Service." 
                + "</p>"

            + "<h4>To Contact You</h4>"
            
            + "<p>"
                 +"We may periodically send promotional materials or notifications related to Applications to " +
                    "the email address that you provide to us when registering. " +
                    "If you want to stop receiving promotional materials from us, you can email us" 
            +"</p>"
            
            + "<h4>To Send you Money</h4>"
            + "<p>"
                 +"When you qualify for a money transfer we use the Paypal account associated with you account to " +
                    "send you money." 
            + "</p>"
            + "<h3>Information Sharing and Disclosure</h3>"

            + "<p>"
                 +"%s does not rent, sell, or share personal information about you with other people or companies which are " +
                    "not affiliates, except when we have your permission, as described above, or under the following circumstances:" 
             +"</p>"

            +"<h4>Affiliates</h4>"
            +"<p>"
            
                 +"We may share some or all of your personal information with our current and future parent company," +
                     " any subsidiaries, or other companies under a common control, " +
                    "in which case we will require our affiliates to honor this Privacy Policy."
                +"</p>"
            +"<h4>Developers</h4>"
            + "<p>"
                 +"We share app-specific information in aggregated form with Developers. " +
                    "Such aggregated information may include, for example, how many unique individuals are logged in to " +
                    "an Application." 
                + "</p>"
            + "<h3>Your Choices</h3>" 
                + "<h4>Opting Out of Marketing</h4>"
                + "<p>"
                  +"You can \"opt-out\" from promotion emails by following the unsubscribe instructions provided in the e-mail you receive."
                  +"</p>"
                + "<h4>Changes of Your Data</h4>"
                + "<p>"
                  +"You may change any of your personal information in your account by editing your profile within your account."
                 +"</p>"
              + "<h3>Information Security</h3>" 
                 +"<p>"
                  +"We use reasonable efforts to protect your personal information against unauthorized access and unauthorized" +
                     " alteration, disclosure or destruction. However, we cannot guarantee that your personal information will be absolutely protected. " +
                    "For example, your personal information may be affected by actions outside of our control, such as computer \"hacking\" and physical theft. " +
                    "You acknowledge that you provide your personal information at your own risk." 
                 +"</p>"
                
                + "<h3>Cookies</h3>"
                 
                + "<p>"
                    +"Cookies are small bits of information sent by a host that is stored on your hard disk by your computer’s browser. " +
                      "Cookies speed up your online usage by remembering your personal information such as your User ID (your e-mail address and/or password), and gather your" +
                       " online activities data for marketing or promotional purposes." 
                    +"</p>"
                    
                    + "<p>"
                      +"You may disable cookies from the website on your browser. However, each browser has its unique cookies preference setting" +
                         " so please refer to your browser for more information." 
                      
                      +"</p>"
                      
                 + "<h3>Children under the Age of 13</h3>" 
                   + "<p>" 
                     +"We do not intentionally collect any information from anyone under 13 years of age. Our Site, products and services " +
                        "are all directed to people who are at least 13 years old or older." 
                    + "</p>";
		
		// Every %s placeholder gets the app name
		return  terms.replace("%s", context.getString(R.string.app_name));
	
	

	}

}
