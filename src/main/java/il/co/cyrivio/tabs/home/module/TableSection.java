/*
 * Wraps one list row. Each constructor stores a single model object and sets type to a label
 * naming it, so readers check getType before calling the matching getter, which is null for every
 * other kind. The tag argument is ignored except by the Lineup constructor, which uses it as the
 * type. The constructor taking two strings carries no model, only a title and a free type string.
 */
package il.co.cyrivio.tabs.home.module;

import il.co.cyrivio.tabs.fixtures.module.Stadium;
import il.co.cyrivio.tabs.fixtures.module.TableRow;
import il.co.cyrivio.tabs.match.lineups.module.Lineup;
import il.co.cyrivio.tabs.match.play.module.Play;
import il.co.cyrivio.tabs.social.module.SocialPost;
import il.co.cyrivio.tabs.team.module.Stats;
import il.co.cyrivio.tabs.tv.module.VideoPost;

public class TableSection {

    public TableSection(String tag, Stadium stadium) {
        this.stadium = stadium;
        type = "stadium";
    }

    public TableSection(String tag, TableRow table) {
        this.table = table;
        type = "table";
    }



    public TableSection(String tag, Banner banner) {
		this.banner = banner;
		type = "banner";
	}
	
	public TableSection(String tag, Match match) {
		this.match = match;
		type = "match";
	} 
	
	
	public TableSection(String tag, MatchdayProgram pr) {
		this.program = pr;
		type = "matchday";
	}
	
	/**
	 * News and video rows also copy the post's title so getTitle works for them; other model rows
	 * keep an empty title.
	 */
	public TableSection(String tag, NewsPost newsPost) {
		this.title = newsPost.title;
		this.post = newsPost;
		type = "news";
	}
	
	public TableSection(String tag, Lineup lineup) {
		this.lineup = lineup;
		type = tag;
	}
	
	public TableSection(String tag, Play play) {
		this.play = play;
		type = "play";
	}

     public TableSection(String tag, SocialPost social) {
			this.social = social;
            type = "social";
	}

     public TableSection(String tag, Stats stats) {
            this.stats = stats;
            type = "stats";
    }

	public TableSection(String tag, VideoPost videoPost) {
		this.title = videoPost.title;
		this.video = videoPost;
		type = "video";
	}

     /**
      * Here the first argument is the title, not a tag, and type takes any string; the gallery
      * screen passes a photo URL, which it reads back through getGallery.
      */
     public TableSection(String title, String type) {
            this.title = title;
            this.type = type;
    }
	
	String title = "";
	String type = "";
	
	Stadium stadium;
	TableRow table;
	Banner banner;
	Match match;
	NewsPost post;
	MatchdayProgram program;
	Lineup lineup;
	Play play;
	SocialPost social;
	VideoPost video;
	Stats stats;

	
	public String getTitle() {
		return title;
	}
	
	public String getType() {
		return type;
	}
	
	public NewsPost getNews() {
		return post;
	}
	
	public Banner getBanner() {
		return banner;
	}
	
	
	public Match getMatch() {
		return match;
	}
	
	public VideoPost getVideo() {
		return video;
	}
	
	public TableRow getTable() {
		return table;
	}

    public Stadium getStadium() {
        return stadium;
    }
	
	public Play getPlay() {
		return play;
	}
	
	/**
	 * Returns type, not a separate field: for rows made with the two-string constructor, this is
	 * the second argument.
	 */
	public String getGallery() {
		return type;
	}
	
	public Lineup getLineup() {
		return lineup;
	}

     public Stats getStats() {
            return stats;
    }
	
	 public SocialPost getSocial() {
				return social;
	}
	 
	 public MatchdayProgram getProgram() {
				return program;
	}

}
