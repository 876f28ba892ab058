/*
 * Drives two kinds of actor. Types 23 and 25 are turrets that cycle aim, rotate, fire and idle,
 * with the inherited timer gating each phase. Type 49 damages the camera actor on overlap and then
 * drops itself. Tuning values are static and shared by all instances, and loadParams sets them
 * from a parameter resource. Facing lives in the flag bits: angleToCode and codeToAngle map
 * between 45 degree steps and those codes, and applyOffsetX and applyOffsetY mirror offsets by the
 * same bits. onHit spawns an effect, pays rewards for turrets and removes the actor.
 */
package unnamed;

public final class Bullet extends Sprite {

	
	/**
	 * Defaults only: loadParams overwrites every one of these static values, so all instances
	 * share one set.
	 */
	private static int frontOffsetX = 21504;
	private static int frontOffsetY = -15360;
	private static int sideOffsetX = 17408;
	private static int sideOffsetY = -28672;
	private static int rearOffsetX = 0;
	private static int rearOffsetY = -34816;
	private static int frontAccelY = 5120;
	private static int sideSpeed = 10240;
	private static int sideAccelY = 6144;
	private static int turnSpeed = 3;
	private static int aimDelay = 6;
	private static int shellSpeed = 8192;
	private static int turretHealth = 3;
	private static int muzzleXOne = 0 ;
	private static int muzzleYOne = 0;
	private static int muzzleXTwo = 0;
	private static int muzzleYTwo = 0;
	private static int muzzleXThree = 0;
	private static int muzzleYThree = 0;
	private static int energyReward=0;
	private static int scoreReward=0;
                                   
	/**
	 * Set per shot in the weapon 7 branch of fire and passed straight to spawnShotAtAngle.
	 */
	private int launchSpeed;  
	private int launchAccelY;
	private int state;
	private int weaponIndex;
	private static int contactDamage = 5;
	private static int contactHealth = 1; 
	
	/**
	 * The facing the turret turns toward, in degrees. rotateToward moves in 45 degree steps and
	 * switches to firing only when the facing equals this value exactly.
	 */
	private int targetAngle;
	
	public Bullet(int spriteIndex, SpriteData spriteData) {
		  super(spriteIndex, spriteData);
	}
	

	public final void updateState()
	{
		
		// Only types 23, 25 and 49 act here; any other type does nothing on update.
		switch (type) {
		case 23:
		case 25:
			if(slot == 32){
				System.out.println("STATE : "+ state + "   " + "ACTION:" + flags);
			}
	        switch (state) {
	        	case 0: //aim
	        		aimAtTarget();
	        		return;
	        	case 1: //state to rotate toward target
	        		rotateToward();
	        		return;
	        	case 2: //fire
	        		fire(weaponIndex); 
	        		return;
	        	case 3: //Idle
	        		idle();
	        		return;
	        }
	        return;
		
		case 49:
			// contactDamage is the damage dealt here. This actor's own onHit runs on every contact,
			// not only on a kill.
			if (overlapsSprite(scene.cameraActor)) {
			      scene.cameraActor.takeDamage(contactDamage);
			      // The camera actor's onHit runs only when its health reads exactly 0 after the
			      // damage.
			      if (scene.cameraActor.getHealth() == 0)
			        scene.cameraActor.onHit();
			      onHit();
			}
			break;
		
		
		}
		
		
		
	}
	

	public final void step() {
		  return;
	}
	
	public final void aimAtTarget()
	{
	int angle = MathUtil.angleBetween(posX, posY, scene.cameraActor.posX, scene.cameraActor.posY);
	if(slot == 32 && angle == 180){
		System.out.println("STATE : "+ state + "   " + "ACTION:" + flags);
	}
	// Clamps the bearing to the half circle that bit 30 allows. With the bit clear the range is
	// 0..180: 181..270 snaps to 180 and anything above 270 to 0, so a bearing of 300 gives 0. With
	// the bit set the range is 180..360: up to 90 snaps to 360 and 91..179 to 180.
	if((flags & 0x40000000) == 0){
		if(angle >= 0 && angle <= 180){
		this.targetAngle = angle;
		}else{
			if(angle <= 270){
				this.targetAngle = 180;
			}else{
				this.targetAngle = 0;
			}
		}
	}else{
		if(angle >= 180 && angle <= 360){
		this.targetAngle = angle;
		}else{
			if(angle <= 90){
				this.targetAngle = 360;
			}else{
				this.targetAngle = 180;
			}
		}
	}
	
	
	// This timer gates the first rotation step.
	startTimer(turnSpeed);
	state = 1;
	}
	
	public final void rotateToward()
	{
	// Each timeout re-arms the timer and moves one step. A facing of 90 toward a target of 180
	// goes to 135, then 180, and enters state 2 on the second step. A facing already equal to the
	// target fires on the first timeout. Flag codes that codeToAngle doesn't list read as facing
	// 0.
	if (isTimedOut()) {
		startTimer(turnSpeed);
	    int currentAngle = codeToAngle(flags);
	    // turn one 45 degree step toward the target angle
	    if (targetAngle - currentAngle > 0) {
	        currentAngle += 45;
	        applyFlags(angleToCode(currentAngle));
	    } else if (targetAngle - currentAngle < 0) {
	        currentAngle -= 45;
	        applyFlags(angleToCode(currentAngle));
	    }
	    if (targetAngle == currentAngle) 
	        state = 2; //Next state. Fire.

	   }
	}
	
	public final void fire(int weapon)
	{
	// Shapes other than 0, 1 and 2 fire from the actor position with zero muzzle offset.
	int muzzleX = 0; 
	int muzzleY = 0;
	switch (shape)
	{
		case 0: 
	  		muzzleX = muzzleXOne;muzzleY = muzzleYOne;
	  		break;
		case 1: 
	  		muzzleX = muzzleXTwo;muzzleY = muzzleYTwo;
	  		break;
		case 2: 
	  		muzzleX = muzzleXThree;muzzleY = muzzleYThree;
	  		break;
	  	}
	  	
	// Weapons other than 7 fire along targetAngle, with the flip bits merged into the weapon value
	// and the muzzle offset mirrored by the flip bits.
	if(weapon != 7){
		scene.spawnShotAtAngle(weapon | flagBits, targetAngle, shellSpeed, 0, 0, shellSpeed, this.applyOffsetX(posX, muzzleX), this.applyOffsetY(posY, muzzleY), null);
	}else{
		int angle = this.targetAngle;
		int offsetX = 0;
		int offsetY = 0;
		// Shapes 0 and 2 keep targetAngle. Shape 1 uses a fixed angle from the flip bits: none
		// gives 60, bit 31 only 120, bit 30 only 300, both 240. launchSpeed and launchAccelY carry
		// the spawn speed and its vertical acceleration.
		switch (shape) {
			case 0:
				offsetX = frontOffsetX;
				offsetY = frontOffsetY;
				launchSpeed = shellSpeed;
				launchAccelY = frontAccelY;
				break;
			case 1: 
				offsetX = sideOffsetX;
				offsetY = sideOffsetY;
				launchSpeed = sideSpeed;
				launchAccelY = sideAccelY;
				if((flags & 0x80000000) == 0 && (flags & 0x40000000) == 0)
					angle = 60;
				else if((flags & 0x80000000) != 0 && (flags & 0x40000000) != 0)
					angle = 240;
				else if((flags & 0x80000000) == 0 && (flags & 0x40000000) != 0)
					angle = 300;
				else
					angle = 120;
			      break;
			case 2:
				offsetX = rearOffsetX;
				offsetY = rearOffsetY;
				launchSpeed = 0;
				launchAccelY = shellSpeed;
				break;
		}
		scene.spawnShotAtAngle(weaponIndex, angle, launchSpeed, 0, launchAccelY, shellSpeed, this.applyOffsetX(posX, offsetX), this.applyOffsetY(posY, offsetY), null);
	}
	// The aimDelay timer set here is what idle waits out before the turret aims again.
	startTimer(aimDelay);
	state = 3;
	}
	
	public final void idle()
	{
	if (isTimedOut())
	    state = 0; //Reset back to state 0, AIM.
	  }
	

	public final boolean loadData(byte[] data) {
		if(slot == 32){
			System.out.println(1);
		}
	  super.loadData(data);
	  // Type 49 gets only its contact health, because updateState never reads state or weapon for
	  // that type.
	  if (type != 49) {
	    // slot indexes the actor definition table, and column 7 is the weapon fired.
	    this.weaponIndex = GameScene.actorDefs[slot][7];
	    this.health = turretHealth;
	    this.state = 0;
	  } else {
	    this.health = contactHealth;
	  }
	  return true;
	}
	
	
	public final int angleToCode(int angle)
	{
	// Each code combines flip bit 31, flip bit 30 and a low value of 0, 1 or 2: for example, 225
	// is both bits plus 1 and 315 is bit 30 plus 1. Type 25 uses a coarser table, where 0 shares
	// the code for 45, 360 shares the code for 315, and 180 takes the code for 135 or 225
	// depending on bit 30. Angles that aren't listed return 0.
	if (type != 25) {
	    switch (angle) {
	      case 0:
	        return 0;
	      case 45:
	    	return 1;
	      case 90:
	        return 2;
	      case 135:
	        return -2147483647;
	      case 180:
	        // 180 keeps the current vertical flip: bit 31 alone when bit 30 is clear, both bits
	        // when it is set.
	        return ((flags & 0x40000000) == 0) ? Integer.MIN_VALUE : -1073741824;
	      case 225:
	        return -1073741823;
	      case 270:
	        return -1073741822;
	      case 315:
	        return 1073741825;
	      case 360:
	        return 1073741824;
	    }
	  } else {
	   switch (angle) {
	      case 0:
	      case 45:
	        return 1;
	      case 90:
	        return 2;
	      case 135:
	        return -2147483647;
	      case 180:
	    	  return ((flags & 0x40000000) == 0) ? -2147483647 : -1073741823;
	      case 225:
	        return -1073741823;
	      case 270:
	        return -1073741822;
	      case 315:
	        return 1073741825;
	      case 360:
	        return 1073741825;
	      }
	    }

	    return 0;
	}
	
	public final int codeToAngle(int code)
	{
	// Both 180 codes from the first table map back to 180; any unlisted code reads as 0.
	switch (code) {
		case 0:
			return 0;
		case 1:
			return 45;
		case 2:
			return 90;
		case -2147483647:
			return 135;
		case -2147483648:
		case -1073741824:
			return 180;
		case -1073741823:
			return 225;
		case -1073741822:
			return 270;
		case 1073741825:
			return 315;
	      case 1073741824:
	    	  return 360;
	      }
	 return 0;
	}
	
	/**
	 * Subtracts instead of adds when bit 31 is set. For example, x 10240 with offset 2048 gives
	 * 8192 when set.
	 */
	public final int applyOffsetX(int x, int offset)
	{
		int result =0;
	     if((flags & 0x80000000) == 0){
	    	 result = x + offset;
	      }else{
	    	 result = x - offset;
	      }
	      return result;
	}
	
	/**
	 * Mirrors applyOffsetX on bit 30: y 10240 with offset 2048 gives 12288 when the bit is clear
	 * and 8192 when it is set.
	 */
	public final int applyOffsetY(int y, int offset)
	{
		int result = 0;
		if((flags & 0x40000000) == 0){
	        result = y + offset;
		}else{
		    result = y - offset;
		}
		return result;
	}
	

	public static final void loadParams() {
		  // Values are read by position. Distances, speeds and accelerations are shifted left by
		  // 10, so a raw 8 for shellSpeed gives 8192; timers, health, rewards and contact damage
		  // stay raw. Positions 2, 19 and 23 are read without being stored.
		  String paramText = MathUtil.readResource("/res/param.bin", Sprite.PARAMS_BULLET);

		  turnSpeed = MathUtil.readParam(paramText, 0);
		  aimDelay = MathUtil.readParam(paramText, 1); 
		  MathUtil.readParam(paramText, 2);

		  shellSpeed = MathUtil.readParam(paramText, 3) << 10;
		  turretHealth = MathUtil.readParam(paramText, 4);
		  muzzleXOne = MathUtil.readParam(paramText, 5) << 10;
		  muzzleYOne = MathUtil.readParam(paramText, 6) << 10;
		  muzzleXTwo = MathUtil.readParam(paramText, 7) << 10;
		  muzzleYTwo = MathUtil.readParam(paramText, 8) << 10;
		  muzzleXThree = MathUtil.readParam(paramText, 9) << 10;
		  muzzleYThree = MathUtil.readParam(paramText, 10) << 10;
		  energyReward = MathUtil.readParam(paramText, 11);
		  scoreReward = MathUtil.readParam(paramText, 12);
		  frontOffsetX = MathUtil.readParam(paramText, 13) << 10;
		  frontOffsetY = MathUtil.readParam(paramText, 14) << 10;
		  sideOffsetX = MathUtil.readParam(paramText, 15) << 10;
		  sideOffsetY = MathUtil.readParam(paramText, 16) << 10;
		  rearOffsetX = MathUtil.readParam(paramText, 17) << 10;
		  rearOffsetY = MathUtil.readParam(paramText, 18) << 10;
		  MathUtil.readParam(paramText, 19);
		  frontAccelY = MathUtil.readParam(paramText, 20) << 10;
		  sideSpeed = MathUtil.readParam(paramText, 21) << 10;
		  sideAccelY = MathUtil.readParam(paramText, 22) << 10;
		  MathUtil.readParam(paramText, 23);
		  contactDamage = MathUtil.readParam(paramText, 24);
		  contactHealth = MathUtil.readParam(paramText, 25);
		}
	
	public final void onHit(){
	// Places the effect actor at this actor's position, lowered by boxBottom times 1024 when bit
	// 30 is set, then plays it once with cleared flags.
	Sprite effect = scene.findActor(51, -1);
	if ((flags & 0x40000000) != 0)
	  effect.posY = posY + (boxBottom << 10);
	else
	  effect.posY = posY;
	effect.posX = posX;
	effect.applyFlags(0);
	effect.looping = false;
	// Only turrets spawn a chaser and pay energy and score; every type drops its own slot from the
	// scene last.
	if (type != 49) {
	  EnemyChase chaser = (EnemyChase)scene.findActor(48, -1);
	  chaser.spawnAt(posX, posY, 4);
	  GameLevel.addEnergy(energyReward);
	  GameLevel.addScore(scoreReward);
	}
	scene.dropActor(slot);
}
	


}
