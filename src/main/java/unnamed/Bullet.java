package unnamed;

/**
 * Positions and offsets are fixed point with 10 fractional bits, so 1 unit is 1024.
 */
public final class Bullet extends Sprite {

	
	private static int frontOffsetA = 21504;
	private static int frontOffsetB = -15360;
	private static int sideOffsetA = 17408;
	private static int sideOffsetB = -28672;
	private static int rearOffsetA = 0;
	private static int rearOffsetB = -34816;
	private static int rollA = 5120;
	private static int rollB = 10240;
	private static int rollC = 6144;
	private static int turnSpeed = 3;
	private static int aimDelay = 6;
	private static int shellSpeed = 8192;
	private static int fireDelay = 3;
	private static int aimXOne = 0 ;
	private static int aimYOne = 0;
	private static int aimXTwo = 0;
	private static int aimYTwo = 0;
	private static int aimXThree = 0;
	private static int aimYThree = 0;
	private static int reloadTime=0;
	private static int reloadCount=0;
                                   
	private int drawOffsetX;  
	private int drawOffsetY;
	private int state;
	private int weaponIndex;
	private static int stateTimeout = 5;
	private static int fireCount = 1; 
	
	private int targetAngle;
	
	public Bullet(int spriteIndex, SpriteData spriteData) {
		  super(spriteIndex, spriteData);
	}
	

	/**
	 * Types 23 and 25 cycle aim (0), rotate (1), fire (2), idle (3) and back to aim. Type 49 only
	 * checks for contact with the camera actor.
	 */
	public final void updateState()
	{
		
		switch (type) {
		case 23:
		case 25:
			if(zLayer == 32){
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
			// stateTimeout is the damage dealt here. This actor's own onHit runs on every contact,
			// not only on a kill.
			if (overlapsSprite(scene.cameraActor)) {
			      scene.cameraActor.takeDamage(stateTimeout);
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
	
	/**
	 * The target angle is clamped to the half-plane chosen by flag bit 30. With the bit clear it
	 * stays in 0..180, so 200 becomes 180 and 300 becomes 0. With it set it stays in 180..360, so
	 * 60 becomes 360 and 120 becomes 180.
	 */
	public final void aimAtTarget()
	{
	int angle = MathUtil.angleBetween(posX, posY, scene.cameraActor.posX, scene.cameraActor.posY);
	if(zLayer == 32 && angle == 180){
		System.out.println("STATE : "+ state + "   " + "ACTION:" + flags);
	}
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
	
	
	startTimer(turnSpeed);
	state = 1;
	}
	
	/**
	 * Turns one 45 degree step every turnSpeed ticks. Firing starts only once the stepped angle
	 * equals targetAngle exactly.
	 */
	public final void rotateToward()
	{
	if (isTimedOut()) {
		startTimer(turnSpeed);
	    // Reads the whole flags word, so any bit outside the direction code reads as angle 0.
	    int cAngle = codeToAngle(flags);
	    // turn one 45 degree step toward the target angle
	    if (targetAngle - cAngle > 0) {
	        cAngle += 45;
	        applyFlags(angleToCode(cAngle));
	    } else if (targetAngle - cAngle < 0) {
	        cAngle -= 45;
	        applyFlags(angleToCode(cAngle));
	    }
	    if (targetAngle == cAngle) 
	        state = 2; //Next state. Fire.

	   }
	}
	
	public final void fire(int moveId)
	{
	int muzzleX = 0; 
	int muzzleY = 0;
	switch (shape)
	{
		case 0: 
	  		muzzleX = aimXOne;muzzleY = aimYOne;
	  		break;
		case 1: 
	  		muzzleX = aimXTwo;muzzleY = aimYTwo;
	  		break;
		case 2: 
	  		muzzleX = aimXThree;muzzleY = aimYThree;
	  		break;
	  	}
	  	
	if(moveId != 7){
		// Shots start at the muzzle offset for the current shape, mirrored by the flip bits.
		scene.spawnEffectA(moveId | flagBits, targetAngle, shellSpeed, 0, 0, shellSpeed, this.offsetA(posX, muzzleX), this.offsetB(posY, muzzleY), null);
	}else{
		int angle = this.targetAngle;
		int offsetX = 0;
		int offsetY = 0;
		// Shapes 0 and 2 keep targetAngle. Shape 1 uses a fixed angle from the flip bits: none
		// gives 60, bit 31 only 120, bit 30 only 300, both 240. drawOffsetX and drawOffsetY carry
		// the two spawn speeds.
		switch (shape) {
			case 0:
				offsetX = frontOffsetA;
				offsetY = frontOffsetB;
				drawOffsetX = shellSpeed;
				drawOffsetY = rollA;
				break;
			case 1: 
				offsetX = sideOffsetA;
				offsetY = sideOffsetB;
				drawOffsetX = rollB;
				drawOffsetY = rollC;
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
				offsetX = rearOffsetA;
				offsetY = rearOffsetB;
				drawOffsetX = 0;
				drawOffsetY = shellSpeed;
				break;
		}
		scene.spawnEffectA(weaponIndex, angle, drawOffsetX, 0, drawOffsetY, shellSpeed, this.offsetA(posX, offsetX), this.offsetB(posY, offsetY), null);
	}
	// After a shot the turret waits aimDelay ticks before aiming again.
	startTimer(aimDelay);
	state = 3;
	}
	
	public final void idle()
	{
	if (isTimedOut())
	    state = 0; //Reset back to state 0, AIM.
	  }
	

	public final boolean loadData(byte[] spriteData) {
		if(zLayer == 32){
			System.out.println(1);
		}
	  super.loadData(spriteData);
	  if (type != 49) {
	    // zLayer indexes the actor definition table, and column 7 is the weapon fired.
	    this.weaponIndex = GameScene.actorDefs[zLayer][7];
	    this.health = fireDelay;
	    this.state = 0;
	  } else {
	    this.health = fireCount;
	  }
	  return true;
	}
	
	
	/**
	 * Codes hold the flip bits in the top two bits and a frame 0..2 in the low bits. For example,
	 * 135 is 0x80000001, 270 is 0xC0000002 and 315 is 0x40000001. Unlisted angles give 0.
	 */
	public final int angleToCode(int angle)
	{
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
	        // 180 keeps the current bit 30 so the turret stays in its half-plane.
	        int i = ((flags & 0x40000000) == 0) ? Integer.MIN_VALUE : -1073741824;
	        return i;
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
	   // Type 25 has no straight frames. 0 shares the 45 code, 180 the 135 or 225 code, and 360
	   // the 315 code.
	   switch (angle) {
	      case 0:
	      case 45:
	        return 1;
	      case 90:
	        return 2;
	      case 135:
	        return -2147483647;
	      case 180:
	    	  int i = ((flags & 0x40000000) == 0) ? -2147483647 : -1073741823;
	    	  return i;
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
	 * Subtracts instead of adds when bit 31 is set. For example, posA 10240 with offset 2048 gives
	 * 8192 when set.
	 */
	public final int offsetA(int posA, int offsetA)
	{
		int r =0;
	     if((flags & 0x80000000) == 0){
	    	 r = posA + offsetA;
	      }else{
	    	 r = posA - offsetA;
	      }
	      return r;
	}
	
	/**
	 * Same rule on the other axis, using bit 30.
	 */
	public final int offsetB(int posB, int offsetB)
	{
		int r = 0;
		if((flags & 0x40000000) == 0){
	        r = posB + offsetB;
		}else{
		    r = posB - offsetB;
		}
		return r;
	}
	

	/**
	 * Indices 2, 19 and 23 are read and discarded. Distances and speeds are shifted into fixed
	 * point, so 8 becomes 8192.
	 */
	public static final void loadParams() {
		  String paramText = MathUtil.readResource("/res/param.bin", Sprite.MODE_3);

		  turnSpeed = MathUtil.readParam(paramText, 0);
		  aimDelay = MathUtil.readParam(paramText, 1); 
		  MathUtil.readParam(paramText, 2);

		  shellSpeed = MathUtil.readParam(paramText, 3) << 10;
		  fireDelay = MathUtil.readParam(paramText, 4);
		  aimXOne = MathUtil.readParam(paramText, 5) << 10;
		  aimYOne = MathUtil.readParam(paramText, 6) << 10;
		  aimXTwo = MathUtil.readParam(paramText, 7) << 10;
		  aimYTwo = MathUtil.readParam(paramText, 8) << 10;
		  aimXThree = MathUtil.readParam(paramText, 9) << 10;
		  aimYThree = MathUtil.readParam(paramText, 10) << 10;
		  reloadTime = MathUtil.readParam(paramText, 11);
		  reloadCount = MathUtil.readParam(paramText, 12);
		  frontOffsetA = MathUtil.readParam(paramText, 13) << 10;
		  frontOffsetB = MathUtil.readParam(paramText, 14) << 10;
		  sideOffsetA = MathUtil.readParam(paramText, 15) << 10;
		  sideOffsetB = MathUtil.readParam(paramText, 16) << 10;
		  rearOffsetA = MathUtil.readParam(paramText, 17) << 10;
		  rearOffsetB = MathUtil.readParam(paramText, 18) << 10;
		  MathUtil.readParam(paramText, 19);
		  rollA = MathUtil.readParam(paramText, 20) << 10;
		  rollB = MathUtil.readParam(paramText, 21) << 10;
		  rollC = MathUtil.readParam(paramText, 22) << 10;
		  MathUtil.readParam(paramText, 23);
		  stateTimeout = MathUtil.readParam(paramText, 24);
		  fireCount = MathUtil.readParam(paramText, 25);
		}
	
	public final void onHit(){
	Sprite effect = scene.findActor(51, -1);
	if ((flags & 0x40000000) != 0)
	  effect.posY = posY + (boxBottom << 10);
	else
	  effect.posY = posY;
	effect.posX = posX;
	effect.applyFlags(0);
	effect.looping = false;
	// Only types 23 and 25 spawn a type 48 chaser and award energy and score.
	if (type != 49) {
	  EnemyChase chaser = (EnemyChase)scene.findActor(48, -1);
	  chaser.spawnAt(posX, posY, 4);
	  GameLevel.addEnergy(reloadTime);
	  GameLevel.addScore(reloadCount);
	}
	scene.findShotTarget(zLayer);
}
	


}
